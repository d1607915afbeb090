/*
 * Shows a conversation's messages in a FlexibleAdapter list. Each message is wrapped in a
 * MessageItem subclass that supplies its own layout, view holder and binding. The base binding
 * sets the linkified text and an attachment thumbnail; incoming and outgoing items add sender,
 * typeface, selfie, date and read state, and the unread header item binds nothing. Links in the
 * message text call back into the adapter, which sends email, dials, opens a web view or forwards
 * a tag as an item click. The constructor fills static selfie URL settings that incoming items
 * read when they bind.
 */
package com.rennotia.practiceunite.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.WebViewActivity;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.ConversationMessageModel;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.TextLinkifier;

import java.util.List;

public class MessageAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<MessageAdapter.MessageItem> implements TextLinkifier.LinkClickListener {
    private Context context;
    /**
     * Adds selfie, profile and long-click callbacks to the library's item click.
     */
    public interface MessageListener extends eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener
    {
        void onSelfieClick(View view, int position);

        void onProfileClick(View view, int position);

        boolean onMessageLongClick(int position);
    }
    private MessageListener listener;
    /**
     * Display options shared by every item: attachment thumbnails use the first set and sender
     * selfies the second.
     */
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = ImageOptions.attachmentPlaceholderOptions();
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions selfieOptions = ImageOptions.selfiePlaceholderOptions();
    private static com.nostra13.universalimageloader.core.DisplayImageOptions getSelfieOptions()
    {
        return selfieOptions;
    }
    /**
     * Set by each constructor and read by every IncomingMessageItem when it binds, so the most
     * recently created adapter's values apply to all items.
     */
    private static String selfieHost;
    private static String selfieThumbUrlFormat;
    public MessageAdapter(Context context, List<MessageItem> data, MessageListener listener) {
        super(data, listener);
        this.context = context;
        this.listener = listener;
        selfieHost = App.getServerUrl();
        selfieThumbUrlFormat = App.getAppContext().getString(R.string.selfie_thumb_url);
    }

    @Override
    public void onEmailClick(String email) {
        LinkActions.sendEmail(email,context);
    }

    /**
     * Other link kinds are ignored.
     */
    @Override
    public void onOtherClick(String label) {

    }

    @Override
    public void onPhoneClick(String phone) {
        // Phone numbers and extensions both dial through CallHelper with the same label.
        CallHelper.dialNumber(context,phone,"Secure Text");
    }

    @Override
    public void onExtensionClick(String extension) {
        CallHelper.dialNumber(context,extension,"Secure Text");
    }

    @Override
    public void onTagClick(int tag) {
        if(listener != null)
        {
            // Forwards the tag as the position of an ordinary item click with no view;
            // bindViewHolder tags each message text with its position.
            listener.onItemClick(null, tag);
        }

    }

    @Override
    public void onUrlClick(String url) {
        // context is cast to Activity, so this adapter must be built with an Activity whenever
        // message text can hold URLs. The page opens without header or controls and finishes when
        // closed.
        new WebViewActivity.WebViewBuilder((Activity)context)
                .withFinishOnClose(true)
                .withHeader(false)
                .withControls(false).open(url);
    }

    public static class MessageItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<MessageItem.MessageViewHolder>
    {
        MessageItem(ConversationMessageModel message)
        {
            this.message = message;
        }
        ConversationMessageModel message;
        @Override
        public int getLayoutRes() {
            // The base item has no layout of its own; the subclasses override this to be
            // displayed.
            return 0;
        }

        public ConversationMessageModel getMessage() {
            return message;
        }

        @Override
        public boolean equals(Object o) {
            // Items are equal only when they are the same class and wrap messages with the same
            // getPmId. An incoming item and an unread header item for one message therefore
            // differ.
            if(o != null && o.getClass() == getClass())
            {
                MessageItem item = (MessageItem)o;
                return item.message.getPmId() == message.getPmId();
            }
            else
            {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Uses the same pm id as equals, so equal items hash alike; a null message hashes to
            // -1.
            if(message != null)
            {
                return message.getPmId();
            }
            return -1;
        }

        class MessageViewHolder extends eu.davidea.viewholders.FlexibleViewHolder
        {
            TextView messageText;
            TextView dateLabel;
            ImageView avatar;
            ImageView selfieImage;
            ImageView presenceIndicator;
            TextView senderName;
            ViewGroup selfieView;
            TextView readIndicator;

            MessageViewHolder(View v, eu.davidea.flexibleadapter.FlexibleAdapter adapter)
            {
                super(v,adapter,false);

                messageText = (TextView)v.findViewById(R.id.text);
                dateLabel = (TextView)v.findViewById(R.id.dateLabel);
                avatar = (ImageView) v.findViewById(R.id.ivProfile);
                selfieImage = (ImageView) v.findViewById(R.id.profile_image);
                presenceIndicator = (ImageView) v.findViewById(R.id.physician_presence_indicator);
                senderName = (TextView) v.findViewById(R.id.sender_name);
                selfieView = (ViewGroup) v.findViewById(R.id.selfie_view);
                readIndicator = (TextView)v.findViewById(R.id.read_indicator);

                // Views are null-checked because the item layouts differ in which views they
                // contain; the presence indicator is always hidden.
                if(presenceIndicator != null)
                {
                    presenceIndicator.setVisibility(View.GONE);
                }

                // Both click handlers read the listener from the adapter at click time and pass
                // the holder's position at the click, not at bind.
                if(avatar != null) {
                     avatar.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // Profile picture clicked.
                             MessageListener l = ((MessageAdapter)mAdapter).listener;
                             if (l != null)
                                 l.onProfileClick(v, getAdapterPosition());
                         }
                     });
                }

                if(selfieImage != null) {
                    selfieImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageListener l = ((MessageAdapter)mAdapter).listener;
                            if (l != null)
                                l.onSelfieClick(v, getAdapterPosition());
                        }
                    });
                }
            }
        }

        /**
         * Read from preferences once per item and cached. A stored value of 0 or less is read
         * again on each call.
         */
        private int cachedFontSize = 0;
        protected int getFontSize()
        {
            if(cachedFontSize <= 0) {
                cachedFontSize = App.getIntPref("FONT_SIZE", CallHelper.CallLengthLimit.Default.getValue(), App.getAppContext());
            }
            return cachedFontSize;
        }
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MessageViewHolder holder, int position, List payloads) {
            holder.messageText.setText(message.getMessageText());
            // Tags the text with its position before linkify runs.
            holder.messageText.setTag(position);
            TextLinkifier.linkify(holder.messageText,(MessageAdapter)adapter);
            // Only messages with an image id above 0 show the thumbnail. Otherwise the view is
            // hidden, so a recycled holder does not keep another message's image.
            if(message.getPmImageId() > 0)
            {
                SecureImageLoader.sharedInstance().displayImage(message.getPmImageThumbUrl(),holder.avatar,imageOptions);
                holder.avatar.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.avatar.setVisibility(View.GONE);
            }
        }

        @Override
        public MessageViewHolder createViewHolder(View v, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new MessageViewHolder(v,adapter);
        }
    }

    public static class IncomingMessageItem extends MessageItem
    {

        public IncomingMessageItem(ConversationMessageModel message) {
            super(message);
            // typeface is static, so each new incoming item reloads it from assets, and all
            // incoming items share the latest one.
            typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "fonts/Roboto-Regular.ttf");
        }
        private static Typeface typeface;

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MessageViewHolder holder, int position, List payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            holder.senderName.setText(message.getSenderName());
            // Unread incoming messages are shown in bold.
            if(message.isMessageRead())
            {
                holder.messageText.setTypeface(typeface, Typeface.NORMAL);
            }
            else
            {
                holder.messageText.setTypeface(typeface,Typeface.BOLD);
            }
            holder.messageText.setTextSize(getFontSize());
            // A selfie URL is built only when the sender id is above 0 and a selfie name is
            // present. The format receives the host, the sender id and the selfie name, in that
            // order.
            if(message.getSenderId() > 0 && message.getSelfie() != null && message.getSelfie().length() > 0) {
                String selfieUrl = String.format(selfieThumbUrlFormat, selfieHost, message.getSenderId(), message.getSelfie());
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(selfieUrl, holder.selfieImage, getSelfieOptions());
            }
            else
            {
                // Cancelling any pending load first stops an earlier request for this recycled
                // view from replacing the placeholder.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(holder.selfieImage);
                holder.selfieImage.setImageResource(R.drawable.ic_selfie_placeholder);
            }
            // Messages under an hour old read as relative minutes; older ones show their date and
            // time.
            holder.dateLabel.setText(DateUtils.getRelativeDateTimeString(App.getAppContext(),message.getSentTimeMillis(),DateUtils.MINUTE_IN_MILLIS,DateUtils.HOUR_IN_MILLIS,DateUtils.FORMAT_SHOW_DATE));
        }

        @Override
        public IncomingViewHolder createViewHolder(View v, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            IncomingViewHolder holder = new IncomingViewHolder(v,adapter);
            // The sender name is hidden when the item that creates the holder is a one-to-one
            // message.
            if(message != null && message.isOneOneMessage())
            {
                holder.senderName.setVisibility(View.GONE);
            }
            return holder;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.message_incoming;
        }

        class IncomingViewHolder extends MessageViewHolder
        {
            IncomingViewHolder(View v,eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(v,adapter);
            }
        }

    }

    public static class UnreadHeaderItem extends MessageItem
    {
        public UnreadHeaderItem(ConversationMessageModel message)
        {
            super(message);
        }

        /**
         * The header layout is static, so binding skips even the base text and image setup.
         */
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MessageViewHolder holder, int position, List payloads)
        {
        }

        @Override
        public int getLayoutRes() {
            return R.layout.conversation_unread_header;
        }

        @Override
        public MessageViewHolder createViewHolder(View v, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new MessageViewHolder(v,adapter);
        }
    }

    public static class OutgoingMessageItem extends MessageItem
    {
        public OutgoingMessageItem(ConversationMessageModel message) {
            super(message);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MessageViewHolder holder, int position, List payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            holder.dateLabel.setText(DateUtils.getRelativeDateTimeString(App.getAppContext(),message.getSentTimeMillis(),DateUtils.MINUTE_IN_MILLIS,DateUtils.HOUR_IN_MILLIS,DateUtils.FORMAT_SHOW_DATE));
            // The read indicator appears only for read messages outside group conversations.
            if(!message.isGroupConversation() && message.isMessageRead())
            {
                holder.readIndicator.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.readIndicator.setVisibility(View.GONE);
            }
            holder.messageText.setTextSize(getFontSize());
        }

        @Override
        public OutgoingViewHolder createViewHolder(View v, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new OutgoingViewHolder(v,adapter);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.message_outgoing;
        }

        class OutgoingViewHolder extends MessageViewHolder
        {

            OutgoingViewHolder(View v, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(v, adapter);
            }
        }
    }

}
