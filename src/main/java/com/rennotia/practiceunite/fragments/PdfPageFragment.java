package com.rennotia.practiceunite.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.BasePdfViewerActivity;

public class PdfPageFragment extends androidx.fragment.app.Fragment {
    ImageView imageView;
    int pageIndex = -1;

    /**
     * PdfRenderer only exists from API 21, so this must not run on older devices.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private Bitmap renderPage(int index){
        Bitmap bitmap = null;
        try{
            // The host must be a BasePdfViewerActivity; any other host throws here, the error is
            // reported and null is returned.
            BasePdfViewerActivity pdfActivity = (BasePdfViewerActivity)getActivity();
            PdfRenderer renderer = pdfActivity.getRenderer();
            // With no renderer the method returns null and the page shows no image.
            if(renderer != null){
                // Open a specific page
                PdfRenderer.Page page = renderer.openPage(index);
                // Important: the destination bitmap must be ARGB (not RGB).
                bitmap = Bitmap.createBitmap(page.getWidth(),
                        page.getHeight(), Bitmap.Config.ARGB_8888);
                // Here, we render the page onto the Bitmap.
// To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
// Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // A PdfRenderer can only have one page open at a time, so the page must be closed
                // before another fragment opens its own.
                page.close();
            }
        }catch(Exception e){
            e.printStackTrace();
            App.reportError("PdfFragment", e, "Error getting pdf page image");
        }
        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf_page, container, false);
        imageView = rootView.findViewById(R.id.image);
        Bundle arg = getArguments();
        // The arguments must be set or this throws; a missing "page_index" reads as 0, the first
        // page.
        pageIndex = arg.getInt("page_index");

        imageView.setImageBitmap(renderPage(pageIndex));

        return rootView;
    }

}
