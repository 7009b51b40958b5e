/*
 * Shows the pickup and destination addresses together in one view, with a dotted line between
 * their icons. This class inflates the view and then hands each address its own header, summary,
 * icon and detail widgets from that view. setupView must run first. It binds those widgets,
 * captures the two icons and decodes the dot bitmap, adds click forwarding in Group mode, and then
 * calls updateView. updateView refreshes both addresses and posts updateTiledDot to a Handler.
 * That step keeps re-posting itself until the destination icon has been laid out, then sizes and
 * places the dotted strip.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public class FromAndToAddresses extends OrderPart {
    /**
     * Declaring this nested interface hides OrderPart.ExternalClickListener, so per-address taps
     * arrive through setExternalClickListener and not through setClickListener.
     */
    public interface ExternalClickListener {
        void onFromClick();
        void onToClick();
    }

    private TextView mFromHeader;
    private FromAddress mFromAddress;
    private ToAddress mToAddress;
    private View mTiledDot;
    /**
     * Width in pixels of the decoded dot. It sets the strip's width and is also used to center the
     * strip under the pickup icon.
     */
    private int mDotWidth;
    private Bitmap mDot;
    private ImageView mFromControl;
    private ImageView mToControl;
    /**
     * The dot bitmap, clamped horizontally and repeated vertically, so a strip of any height shows
     * a column of dots.
     */
    private BitmapDrawable mTiledBitmap;
    private ExternalClickListener mExternalClickListener;


    public FromAndToAddresses(Context context, Order order, FromAddress fromAddress, ToAddress toAddress) {
        super(context, order);
        mFromAddress = fromAddress;
        mToAddress = toAddress;
    }

    @Override
    public String getTitle() {
        // Each address supplies its own header in updatePartView. This class overrides setupView
        // and updateView, so the base header logic that would show this title is not reached from
        // here.
        return null;
    }

    @Override
    public boolean hasSummary() {
        return false;
    }

    @Override
    public int getCardLayoutId() {
        return R.layout.card_from_and_to_addresses;
    }

    @Override
    public int getGroupLayoutId() {
        return R.layout.group_from_and_to_addresses;
    }

    @Override
    public boolean isVisible() {
        // A card is always visible. As a group, the section is hidden once the order state code is
        // calc_completed or finished. equals is called on the code, so the code must not be null.
        String orderState = mOrder.getState().getCode();
        return mMode == Mode.Card || (!orderState.equals("calc_completed") && !orderState.equals("finished"));
    }

    @Override
    public int getImageResource() {
        return 0;
    }

    /**
     * Refreshes one address from its own state. The header shows its title in the primary color
     * when the address has a value and in the secondary color otherwise. The summary comes from
     * getSummaryText and is shown only when the address reports hasSummary.
     */
    private void updatePartView(Address part) {
        TextView header = part.getGroupHeader();
        header.setText(part.getTitle());
        header.setTextColor(ContextCompat.getColor(
                mContext,
                part.hasValue() ? R.color.primary_text : R.color.secondary_text
        ));

        TextView detailTextView = part.getDetailTextView();
        // GONE rather than INVISIBLE, so an empty detail line takes no space in the layout.
        if (StringUtils.isEmpty(part.getDetailText())) {
            detailTextView.setVisibility(View.GONE);
        } else {
            detailTextView.setVisibility(View.VISIBLE);
            detailTextView.setText(part.getDetailText());
        }

        TextView summary = part.getGroupSummary();
        summary.setText(getSummaryText(part));
        ViewUtils.setViewVisible(summary, part.hasSummary());
    }

    /**
     * For the pickup address, the summary is its toString followed by its comment, each passed
     * through addLineIfNotEmpty. The destination uses its toString alone.
     */
    private String getSummaryText(Address part) {
        String summaryText = part.toString();
        if (part instanceof FromAddress) {
            String comment = ((FromAddress) part).getComment();
            summaryText = new StringUtils.Builder()
                    .addLineIfNotEmpty(summaryText)
                    .addLineIfNotEmpty(comment)
                    .build();
        }

        return summaryText;
    }

    @Override
    protected void setupView(View view) {
        // The addresses are bound to this shared view instead of inflating their own, so they get
        // this part's mode copied in before the view is handed to them.
        mFromAddress.mMode = mMode;
        switch (mMode) {
            case Card:
                mFromAddress.setCardView(view);
                mToAddress.setCardView(view);
                break;
            case Group:
                mFromAddress.setGroupView(view);
                mToAddress.setGroupView(view);
                break;
        }

        // Each address is pointed at its own widgets inside the combined layout. Only the pickup
        // gets an expand-summary view.
        mFromHeader = (TextView) view.findViewById(R.id.fromHeader);
        mFromAddress.setGroupIcon((ImageView) view.findViewById(R.id.fromIcon));
        mFromAddress.setGroupHeader(mFromHeader);
        mFromAddress.setGroupSummary((TextView) view.findViewById(R.id.fromSummary));
        mFromAddress.setExpandSummary(view.findViewById(R.id.expandSummary));
        mFromAddress.setDetailTextView((TextView) view.findViewById(R.id.addressCityFrom));

        mToAddress.mMode = mMode;
        mToAddress.setGroupIcon((ImageView) view.findViewById(R.id.toIcon));
        mToAddress.setGroupHeader((TextView) view.findViewById(R.id.toHeader));
        mToAddress.setGroupSummary((TextView) view.findViewById(R.id.toSummary));
        mToAddress.setDetailTextView((TextView) view.findViewById(R.id.addressCityTo));

        // Must come after the setGroupIcon calls above, because it captures both icons for
        // updateTiledDot.
        setupTiledDot(view);

        // Per-address click forwarding is added only in Group mode. Card views get no such
        // listeners.
        if (mMode == Mode.Group) {
            setupFromClickListener(
                    mFromAddress.getGroupIcon(),
                    mFromAddress.getGroupHeader(),
                    mFromAddress.getGroupSummary()
            );

            setupToClickListener(
                    mToAddress.getGroupIcon(),
                    mToAddress.getGroupHeader(),
                    mToAddress.getGroupSummary()
            );
        }

        // Called explicitly because this override does not call super.setupView, which is where
        // the base class triggers the update.
        updateView();

        mFromAddress.setupControlsListeners();
        mToAddress.setupControlsListeners();
    }

    /**
     * Null widgets are skipped, since findViewById returns null when the layout lacks that id. The
     * listener field is read at tap time, so a listener set after setup still receives the clicks.
     */
    private void setupFromClickListener(View ... views) {
        for (View view : views) {
            if (view == null)
                continue;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mExternalClickListener != null)
                        mExternalClickListener.onFromClick();
                }
            });
        }
    }

    /**
     * Same as the pickup version, but forwards to onToClick.
     */
    private void setupToClickListener(View ... views) {
        for (View view : views) {
            if (view == null)
                continue;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mExternalClickListener != null)
                        mExternalClickListener.onToClick();
                }
            });
        }
    }

    /**
     * Decodes the dot drawable on each setupView call. It reads the icons already assigned to both
     * addresses.
     */
    private void setupTiledDot(View view) {
        mTiledDot = view.findViewById(R.id.tiledDot);
        mDot = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dot_m);
        mTiledBitmap = new BitmapDrawable(mContext.getResources(), mDot);
        // CLAMP keeps one dot per row, because the strip is exactly mDotWidth wide. REPEAT fills
        // whatever height the strip is given.
        mTiledBitmap.setTileModeX(Shader.TileMode.CLAMP);
        mTiledBitmap.setTileModeY(Shader.TileMode.REPEAT);
        mDotWidth = mDot.getWidth();
        mFromControl = mFromAddress.getGroupIcon();
        mToControl = mToAddress.getGroupIcon();
    }

    @Override
    public void updateView() {
        updatePartView(mFromAddress);
        updatePartView(mToAddress);

        // Posted rather than run directly, because icon positions are only valid after layout and
        // the post runs after the current message.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateTiledDot();
            }
        });
    }

    private void updateTiledDot() {
        // A top of 0 is treated as not yet laid out, so the step re-posts itself. This repeats
        // until the destination icon's top is nonzero.
        if (mToAddress.getGroupIcon().getTop() == 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateTiledDot();
                }
            });

            return;
        }

        Drawable fromDrawable = mFromControl.getDrawable();
        Rect fromBounds = fromDrawable.getBounds();

        Drawable toDrawable = mToControl.getDrawable();
        Rect toBounds = toDrawable.getBounds();

        // Example: a pickup icon with top 10, height 48 and drawable height 24, plus a half
        // padding of 8, gives 10 + 48 - 12 + 8 = 54.
        int tiledTop = mFromControl.getTop() + mFromControl.getHeight() - fromBounds.height()/2 + (int) mContext.getResources().getDimension(R.dimen.card_vertical_half_padding);
        // Example: a destination icon with top 200, height 48 and drawable height 24, with padding
        // 8, gives 200 + 12 - 8 = 204, so the strip is 204 - 54 = 150 pixels tall.
        int tiledBottom = mToControl.getTop() + (mToControl.getHeight() - toBounds.height())/2 - (int) mContext.getResources().getDimension(R.dimen.card_vertical_half_padding);
        // Centers the strip under the pickup icon. Left 16, width 48 and dot width 6 give 16 + 21
        // = 37.
        int tiledLeft = mFromControl.getLeft() + (mFromControl.getWidth() - mDotWidth) / 2;

        // The margins carry the position, and the params are RelativeLayout ones, so tiledDot's
        // parent is expected to be a RelativeLayout.
        RelativeLayout.LayoutParams tiledLayout = new RelativeLayout.LayoutParams(mDotWidth, tiledBottom - tiledTop);
        tiledLayout.setMargins(tiledLeft, tiledTop, 0, 0);
        mTiledDot.setLayoutParams(tiledLayout);

        // setBackground exists from API 16 on. Older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTiledDot.setBackground(mTiledBitmap);
        } else {
            //noinspection deprecation
            mTiledDot.setBackgroundDrawable(mTiledBitmap);
        }
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    /**
     * Read when a tap happens, so it may be set or replaced at any time, including to null to stop
     * forwarding.
     */
    public void setExternalClickListener(ExternalClickListener externalClickListener) {
        mExternalClickListener = externalClickListener;
    }
}
