#!/usr/bin/env bash
# Puts the AAR dependencies on the class paths and makes R and the resource apk with aapt (see README "Build").
# Called by Maven (antrun, generate-sources) with JETIFIER_CP set; runs in the project folder.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/aapt-ids"
mkdir -p "$T/empty" "$T/aar" "$T/generated-sources/r" "$T/aapt-ids/values" "$T/classes" "$T/test-classes"

unpack() { # aar, classes folder
  local n d; n=$(basename "$1" .aar); d="$T/aar/$n"
  case "$n" in acra-*|android-iconify-[0-9]*)
    java -cp "$JETIFIER_CP" build/Jetify.java "$1" "$T/aar/$n-jetified.aar"
    set -- "$T/aar/$n-jetified.aar" "$2";;
  esac
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  rm -f "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

# aapt1 fix-ups on the libraries' resources
RES=() ASSETS=() PKGS=()
for d in "$T"/aar/*/; do
  d=${d%/}
  case "$d" in */*-jetified) continue;; esac
  case "$d" in "$T"/aar/monitor-*|"$T"/aar/espresso-*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "$d"/res/*-v3[0-9]
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    RES+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  [ -f "$d/AndroidManifest.xml" ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -f "$d/R.txt" ] && grep -E '^int id ' "$d/R.txt" | awk '{print $3}' >> "$T/aar/id-names"
done
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  sort -u "$T/aar/id-names" | sed 's#.*#  <item type="id" name="&"/>#'; echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"

TARGET=$(grep -o 'targetSdkVersion="[0-9]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)
APP_ASSETS=(); [ -d src/main/assets ] && APP_ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version "$TARGET" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -S "$T/aapt-ids" "${APP_ASSETS[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)"
