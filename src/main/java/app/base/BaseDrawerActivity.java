/*
 * Base activity that adds a left-edge navigation drawer with three destinations (search, trips,
 * profile) to a subclass's layout. onCreate sets up the handler and colors. setContentView binds
 * the toolbar as the action bar, and onPostCreate then builds the drawer and fades the main
 * content in, so the drawer is built only after the subclass has set its layout. A subclass picks
 * the highlighted entry by overriding getCurrentNavItem; returning -1 removes the drawer panel and
 * leaves drawerLayout null, which closeDrawer and isDrawerOpen check. Tapping another entry
 * restyles the rows, fades the content out, and after 250 ms starts the target activity and
 * finishes this one.
 */
package app.base;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalratro.dalratro.R;
import com.dalratro.dalratro.common.base.widget.ScrimInsetsScrollView;
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity;
import com.dalratro.dalratro.profile.ui.ProfileActivity;
import com.dalratro.dalratro.search.ui.SearchActivityKt;

import java.util.ArrayList;

import app.cache.WapiEventTracker;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Provides navigation drawer functionality to activities (it instantiates
 * a navigation drawer inside a {@link DrawerLayout}).
 */
public abstract class BaseDrawerActivity extends AppCompatActivity {

    /**
     * Indexed by nav item id: ids 0 to 2 map straight to these entries, and createNavItemView uses
     * 0 for any id outside the array.
     */
    private static final int[] navTitleIds = new int[] {
        R.string.navdrawer_item_search,
        R.string.navdrawer_item_my_trips,
        R.string.navdrawer_item_profile,
    };
    /**
     * Uses the same indexing as navTitleIds; an id past the end gives icon id 0, and the row's
     * icon is then hidden.
     */
    private static final int[] navIconIds = new int[] {
        R.drawable.w_ic_search,
        R.drawable.w_ic_ticket_solid,
        R.drawable.w_ic_person_solid,
    };

    /**
     * Null when the layout has no drawer_layout or when getCurrentNavItem returns -1.
     */
    protected DrawerLayout drawerLayout;

    /**
     * Kept so that a new chrome animation can cancel the one still running before it starts.
     */
    private ObjectAnimator statusBarAnimator;

    private Handler handler;

    private int themePrimaryDarkColor;
    private int defaultStatusBarColor;

    private Toolbar toolbar;

    /**
     * Views that animateNavChrome slides and fades together; when the list is empty the loop does
     * nothing.
     */
    private ArrayList<View> animatedViews = new ArrayList<>();

    private ViewGroup navItemsContainer;
    /**
     * Ordered ids of the drawer rows; position i matches navItemViews[i], and highlightNavItem
     * depends on that pairing.
     */
    private ArrayList<Integer> navItemIds  = new ArrayList<>();
    private View[] navItemViews = null;
    /**
     * When true, onDrawerStateChange makes the items visible each time the drawer reports it is
     * open.
     */
    private boolean animateItemsOnOpen = false;
    /**
     * Starts true, so setNavItemsVisible(true) does nothing until the items have been hidden once.
     */
    private boolean navItemsVisible = true;

    /**
     * Run at most once from onDrawerClosed and then cleared.
     */
    private Runnable pendingDrawerAction;

    @Override
    protected void attachBaseContext(Context context) {
        // Every resource lookup in this activity goes through the context returned by
        // ViewPumpContextWrapper.wrap.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    /**
     * When the drawer is showing, Back only closes it instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built with no arguments on the main thread uses its looper; selectNavItem
        // posts the delayed navigation through it.
        handler = new Handler();

        // Null when no action bar has been set yet, and the up button is enabled only when one
        // exists.
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        themePrimaryDarkColor = getResources().getColor(R.color.theme_primary_dark);
        // Starts as primary dark; animateNavChrome fades the status bar between this color and
        // black.
        defaultStatusBarColor = themePrimaryDarkColor;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Queued events are flushed before the activity pauses and may leave the screen.
        WapiEventTracker.INSTANCE.flushEvents(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has set its layout, so the drawer views can be found.
        setupDrawer();
        // fade in activity contents
        View root = findViewById(R.id.main_content);
        if (root != null) {
            // Content starts fully transparent and fades to opaque over 250 ms.
            root.setAlpha(0);
            root.animate().alpha(1).setDuration(250);
        } else {
            Log.w("BaseActivity", "No view with ID main_content to fade in.");
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Binding the toolbar right after inflation means setupDrawer can set its navigation icon
        // in onPostCreate.
        getToolbar();
    }

    /**
     * Returns the nav drawer item to highlight as selected. -1 means this
     * activity shows no nav drawer.
     *
     * @return {int} the selected nav drawer item.
     */
    protected int getCurrentNavItem() {
        return -1; // none
    }

    /**
     * The ids -2 and -3 mark separator rows, which have no icon or title.
     */
    private boolean isSeparator(int item) {
        return item == -2 || item == -3;
    }

    /**
     * Only id 6 matches, and selectNavItem then navigates at once instead of after the delay.
     */
    private boolean isDelayedNavItem(int item) {
        return item == 6;
    }

    /**
     * Rebuilds the list: the old children are removed, a new navItemViews array is sized to
     * navItemIds, and one view per id is added in order. With no container the method returns and
     * navItemViews is left as it was.
     */
    private void populateNavItems() {
        ViewGroup items = navItemsContainer = findViewById(R.id.navdrawer_items_list);

        if (items == null) {
            return;
        }

        navItemViews = new View[navItemIds.size()];
        items.removeAllViews();
        int i = 0;
        for (final int itemId: navItemIds) {
            navItemViews[i] = createNavItemView(itemId, items);
            items.addView(navItemViews[i]);
            ++i;
        }
    }

    /**
     * The background is set only for a selected row, while the text and icon colors are set in
     * both states.
     */
    private void styleNavItem(View view, int itemId, boolean selected) {
        if (isSeparator(itemId)) {
            return; // separators have no icon or title view
        }
        ImageView icon = view.findViewById(R.id.icon);
        TextView titleView = view.findViewById(R.id.title);

        if (selected) {
            view.setBackgroundResource(R.drawable.selected_navdrawer_item_background);
        }

        titleView.setTextColor(selected
            ? getResources().getColor(R.color.navdrawer_text_color_selected)
            : getResources().getColor(R.color.navdrawer_text_color));

        // tint the icon according to whether the item is selected or not
        icon.setColorFilter(selected
            ? getResources().getColor(R.color.navdrawer_icon_tint_selected)
            : getResources().getColor(R.color.navdrawer_icon_tint));
    }

    /**
     * Ids 0, 1 and 2 start search, trips and profile, then finish this activity so drawer switches
     * do not pile up on the back stack; any other id does nothing.
     */
    private void navigateToItem(int item) {
        // perform the appropriate action for this item
        switch (item) {
            case 0:
                // launch SearchActivity
                Intent intent = new Intent(this, SearchActivityKt.class);
                // Only the search launch carries the navdrawer_switch extra, set to true.
                intent.putExtra("navdrawer_switch", true);
                startActivity(intent);
                finish();
                break;
            case 1:
                // launch MyTripsActivity
                startActivity(new Intent(this, MyTripsActivity.class));
                finish();
                break;
            case 2:
                // launch ProfileActivity
                startActivity(new Intent(this, ProfileActivity.class));
                finish();
                break;
        }
    }

    private void onNavItemClick(int itemId, View view) {
        selectNavItem(itemId);
    }

    /**
     * Inflates with attachToRoot false because populateNavItems adds the returned view itself.
     */
    private View createNavItemView(final int itemId, ViewGroup parent) {
        LayoutInflater layoutInflater = getLayoutInflater();

        int currentItem = getCurrentNavItem();
        boolean selected = (currentItem == itemId);
        int layoutToInflate = 0;

        if (itemId == -2 || itemId == -3) {
            layoutToInflate = R.layout.navdrawer_separator;
        } else {
            layoutToInflate = R.layout.navdrawer_item;
        }

        View view = layoutInflater.inflate(layoutToInflate, parent, false);
        if (isSeparator(itemId)) {
            // we are done
            return view;
        }

        ImageView icon = view.findViewById(R.id.icon);
        TextView titleView = view.findViewById(R.id.title);
        // For example, itemId 1 gives navIconIds[1], the ticket icon; itemId 5 gives 0, so the
        // icon is set to GONE.
        int iconId = itemId >= 0 && itemId < navIconIds.length ? navIconIds[itemId] : 0;
        int titleId = itemId >= 0 && itemId < navTitleIds.length ? navTitleIds[itemId] : 0;

        // set icon and text
        icon.setVisibility(iconId > 0 ? View.VISIBLE : View.GONE);

        if (iconId > 0) {
            icon.setImageResource(iconId);
        }

        titleView.setText(getString(titleId));
        styleNavItem(view, itemId, selected);
        // The lambda captures itemId, so each row selects its own id when clicked.
        view.setOnClickListener((clickedView) -> BaseDrawerActivity.this.onNavItemClick(itemId, clickedView));
        return view;
    }

    /**
     * Three outcomes: the current item only closes the drawer, id 6 navigates at once, and any
     * other id waits 250 ms while the UI reacts.
     */
    private void selectNavItem(int itemId) {
        // Tapping the current item closes the drawer (START) and returns, with no navigation.
        if (itemId == getCurrentNavItem()) {
            // already on that item
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        } else if (isDelayedNavItem(itemId)) {
            navigateToItem(itemId);
        } else {
            // While the 250 ms delay runs, the row is highlighted, the content fades out over 150
            // ms and the drawer closes.
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        navigateToItem(itemId);
                    }
                }, 250);
            highlightNavItem(itemId);
            // fade out main content
            View mainContent = findViewById(R.id.main_content);
            if (mainContent != null) {
                mainContent.animate().alpha(0).setDuration(150);
            }
        }

        // Reached by both the immediate and the delayed branch.
        this.drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected void setNavItemsVisible(boolean navItemsVisible) {
        // Repeated values are ignored, so the chrome animation runs only when visibility really
        // changes.
        if (navItemsVisible == this.navItemsVisible) {
            return;
        }
        this.navItemsVisible = navItemsVisible;
        animateNavChrome(navItemsVisible);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Fixed order of search, trips and profile; each id also serves as the index into the title
     * and icon arrays.
     */
    private void resetNavItems() {
        navItemIds.clear();
        navItemIds.add(0);
        navItemIds.add(1);
        navItemIds.add(2);
        populateNavItems();
    }

    /**
     * Restyles every row so that only the matching id is shown as selected; the i < size check
     * covers the array and the id list having different lengths.
     */
    private void highlightNavItem(int itemId) {
        // highlight selected item, remove highlight from others
        if (navItemViews != null) {
            for (int i = 0; i < navItemViews.length; i++) {
                if (i < navItemIds.size()) {
                    int thisItemId = navItemIds.get(i);
                    styleNavItem(navItemViews[i], thisItemId,
                        itemId == thisItemId);
                }
            }
        }
    }

    private void setupDrawer() {
        int selfItem = getCurrentNavItem();
        drawerLayout = findViewById(R.id.drawer_layout);

        if (drawerLayout == null) {
            return;
        }

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.theme_primary_dark));
        ScrimInsetsScrollView navDrawer = (ScrimInsetsScrollView) drawerLayout.findViewById(R.id.navdrawer);

        // Takes the drawer panel out of its parent and nulls drawerLayout, so later drawer calls
        // do nothing.
        if (selfItem == -1) {
            // do not show a nav drawer
            if (navDrawer != null) {
                ((ViewGroup) navDrawer.getParent()).removeView(navDrawer);
            }
            drawerLayout = null;
            return;
        }

        if (toolbar != null) {
            // Only the search screen (item 0) gets the white menu icon and a content description;
            // every other screen gets the black icon.
            if (getCurrentNavItem() == 0) {
                toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
                toolbar.setNavigationContentDescription("Menu");
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        // setDrawerListener replaces any listener set earlier.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                onDrawerStateChange(true, false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The pending action runs before onDrawerStateChange and is cleared only after it
                // has run.
                if (pendingDrawerAction != null) {
                    pendingDrawerAction.run();
                    pendingDrawerAction = null;
                }

                onDrawerStateChange(false, false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // State 0 is DrawerLayout.STATE_IDLE, so any other state counts as dragging or
                // settling.
                onDrawerStateChange(isDrawerOpen(), newState != 0);
            }

            @Override
            public void onDrawerSlide(View view, float newState) {
                // Passes the slide offset, from 0 when closed to 1 when open, to the hook that
                // subclasses can override.
                BaseDrawerActivity.this.onDrawerSlide(newState);
            }
        });
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // populate the nav drawer with the correct items
        resetNavItems();
    }

    /**
     * Returns false when there is no drawer.
     */
    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Looks the toolbar up lazily and installs it as the support action bar once; if the layout
     * has none, it stays null and is looked up again on the next call.
     */
    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Hook for subclasses; by default it only shows the items again when animateItemsOnOpen is
     * set.
     */
    protected void onDrawerStateChange(boolean isOpen, boolean isAnimating) {
        if (animateItemsOnOpen && isOpen) {
            setNavItemsVisible(true);
        }
    }

    protected void onDrawerSlide(float offset) {
    }

    /**
     * Cancelling first stops two animators from setting the color at the same time.
     */
    protected void animateNavChrome(boolean animateInItems) {
        if (statusBarAnimator != null) {
            statusBarAnimator.cancel();
        }
        // Showing the items animates black to the default color, and hiding animates the default
        // color to black; the property name depends on whether a drawer exists.
        statusBarAnimator = ObjectAnimator.ofInt(
            drawerLayout,
            drawerLayout != null ? "statusBarBackgroundColor" : "statusBarColor",
            new int[]{
                animateInItems ? Color.BLACK : defaultStatusBarColor,
                animateInItems ? defaultStatusBarColor : Color.BLACK
            }
        )
            .setDuration(250);
        if (drawerLayout != null) {
            // Redraws drawerLayout on each frame so the status bar background it draws shows the
            // new color.
            statusBarAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        ViewCompat.postInvalidateOnAnimation(drawerLayout);
                    }
                }
            );
        }
        // ArgbEvaluator blends each color channel separately; without it, ofInt would interpolate
        // the packed int as a plain number and pass through unrelated colors.
        statusBarAnimator.setEvaluator(colorEvaluator);
        statusBarAnimator.start();

        for (View item : animatedViews) {
            if (animateInItems) {
                item.animate()
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
            } else {
                // Translating by -getBottom moves the view's bottom edge to its parent's top,
                // taking it fully out of view.
                item.animate()
                    .translationY(-item.getBottom())
                    .alpha(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
            }
         }
    }

    /**
     * Stateless, so one instance is shared by every animation.
     */
    private static final TypeEvaluator colorEvaluator = new ArgbEvaluator();
}
