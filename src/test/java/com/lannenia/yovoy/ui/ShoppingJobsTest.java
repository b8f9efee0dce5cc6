/*
 * Walks a guest or registered user through a store opened as ProductsActivity: store tiles,
 * section grids, favourites, search, the product detail, the circle menu, the cart ticket and
 * checkout with its age check. Each test opens a store through store() or open(), which keep the
 * newest ActivityController in a field so a test can cycle that activity's lifecycle later. The
 * step helpers below act the way a user would, by tapping the toolbar title, a product button or a
 * circle-menu entry, and they wait for loaders so each assertion sees results the server has
 * already returned. A few checks read the server back through the loaders directly, or read the
 * activity's private fields by reflection.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.fragment.OverviewPagerFragment;
import com.lannenia.yovoy.fragment.products.BaseProductFragment;
import com.lannenia.yovoy.fragment.products.ProductsFragment1x3;
import com.lannenia.yovoy.fragment.products.ProductsFragment2x3_S;
import com.lannenia.yovoy.fragment.products.ProductsFragment2x3_W;
import com.lannenia.yovoy.fragment.products.ProductsFragment2x4;
import com.lannenia.yovoy.fragment.products.ProductsFragment3x1;
import com.lannenia.yovoy.fragment.products.ProductsFragment3x3;
import com.lannenia.yovoy.fragment.products.ProductsFragment3x5;
import com.lannenia.yovoy.network.loaders.GetCartLoader;
import com.lannenia.yovoy.network.loaders.GetFavouritesLoader;
import com.lannenia.yovoy.network.loaders.ModifyShoppingCartLoader;
import com.lannenia.yovoy.util.Utils;
import com.lannenia.yovoy.widget.SearchView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shopping in a store: shelves, section grids, favourites, search, the product detail, the cart
 * with its ticket, and the way to checkout with its age check.
 */
public class ShoppingJobsTest extends AppHarness {

    /** Positions in the categories sheet; 0 is the favourites entry. */
    private static final int REFRESCOS = 1, BOTANAS = 2, CERVEZA = 3, LECHE = 4, AGUA = 5, HIELO = 2, COMPLEMENTOS = 3;

    /**
     * The controller of the store opened most recently; each call to open() replaces it, so a
     * lifecycle cycle always acts on that latest store.
     */
    private ActivityController<ProductsActivity> controller;

    // ---- Job tests ----

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void storeTilesOpenTheShelfOverviewOrTheProductPager() {
        // Signing in lets MainActivity fetch the user info that carries the birthdate passed on to
        // the tiles.
        signIn("ana@example.com");
        // Client types 3 and 4 are the two store tiles tapped below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(context,
                MainActivity.class).putIntegerArrayListExtra("client_type_list", new ArrayList<>(Arrays.asList(3, 4)))
                .putExtra("latitude", 19.4230).putExtra("longitude", -99.1630).putExtra("id", 0L)).setup();
        waitForLoaders(main.get());
        // Under Robolectric the first user info arrives before the drawer header is laid out; a
        // resume loads it again into the laid-out header, which hands the birthdate to the tiles.
        main.pause().resume();
        waitForLoaders(main.get());

        // Supermarket: the overview of shelves, the favourites grid waits behind it.
        click(main.get(), R.id.category_supermarket);
        // The supermarket tile starts ProductsActivity with category 1 and the signed-in user's
        // birthdate as extras.
        Intent supermarket = nextStarted(main.get());
        assertEquals(1L, supermarket.getLongExtra(ProductsActivity.KEY_CATEGORY, 0));
        assertEquals("1990-04-12", supermarket.getStringExtra("birthdate"));
        // open() builds the activity from the started intent and waits for its loaders.
        ProductsActivity oxxo = open(supermarket);
        // The supermarket shows the shelf overview in frame_fragment and keeps the pager
        // INVISIBLE, with FAVORITOS already in the title.
        assertTrue(oxxo.getSupportFragmentManager().findFragmentById(R.id.frame_fragment) instanceof OverviewPagerFragment);
        assertEquals(View.VISIBLE, oxxo.findViewById(R.id.frame_fragment).getVisibility());
        assertEquals(View.INVISIBLE, oxxo.findViewById(R.id.pager_section_selected).getVisibility());
        assertEquals("FAVORITOS", text(oxxo, R.id.toolbar_title));
        // Six entries: the favourites entry plus the five sections at the positions in the
        // constants above.
        assertEquals(6, categories(oxxo).getAdapter().getItemCount());
        assertTrue(texts(oxxo.findViewById(R.id.frame_fragment)).containsAll(Arrays.asList("Cerveza", "Vinos y licores")));

        // Bar: straight to the product pager, recommended products on a 2x4 grid.
        click(main.get(), R.id.category_bar);
        ProductsActivity bar = open(nextStarted(main.get()));
        // The bar has no overview fragment at all, so its pager shows from the start.
        assertNull(bar.getSupportFragmentManager().findFragmentById(R.id.frame_fragment));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pager_section_selected).getVisibility());
        // Four entries: favourites plus three sections, which include HIELO at 2 and COMPLEMENTOS
        // at 3.
        assertEquals(4, categories(bar).getAdapter().getItemCount());
        assertTrue(shelf(bar) instanceof ProductsFragment2x4);
        assertEquals(5, products(shelf(bar)).size());
        // The grid sizes its cells to the screen.
        assertEquals(Utils.getProductDimension(bar, 3, R.dimen.margin_horizontal_items_grid),
                shelf(bar).getView().findViewById(R.id.wrapper_btn_product_eight).getLayoutParams().width);
    }

    @Test
    public void eachShelfLayoutShowsItsSectionProducts() {
        // Category 1 with no birthdate opens the supermarket as a guest.
        ProductsActivity oxxo = store(1, null);
        pickCategory(oxxo, REFRESCOS);
        assertShelf(oxxo, ProductsFragment3x3.class, "REFRESCOS", "$18.00", "$12.00");
        pickCategory(oxxo, BOTANAS);
        assertShelf(oxxo, ProductsFragment3x5.class, "BOTANAS", "$17.00", "$14.50");
        pickCategory(oxxo, LECHE);
        assertShelf(oxxo, ProductsFragment3x1.class, "LECHE", "$26.50");// the deleted yogurt is left out
        pickCategory(oxxo, AGUA);
        assertShelf(oxxo, ProductsFragment2x3_W.class, "AGUA EN GARRAFÓN", "$12.00");

        // A section with an alert warns, and its products load behind the warning.
        pickCategory(oxxo, CERVEZA);
        // The warning is found among all shown dialogs, because the progress dialog may have
        // opened after it.
        assertTrue(beerWarning().isShowing());
        assertShelf(oxxo, ProductsFragment1x3.class, "CERVEZA", "$21.00", "$99.00");

        ProductsActivity bar = store(2, null);
        pickCategory(bar, HIELO);
        assertShelf(bar, ProductsFragment2x3_S.class, "HIELO", "$35.00");
        pickCategory(bar, COMPLEMENTOS);
        assertShelf(bar, ProductsFragment2x4.class, "COMPLEMENTOS REUNIÓN", "$42.00", "$30.00");

        // Pages of rows x columns from the server can hold more products than the grid picked for
        // them has buttons (1x4, 2x5, 3x2, 4x3): a tapped product comes back when its circle closes.
        ArrayList<ProductAvailable> many = new ArrayList<>(Collections.nCopies(12,
                (ProductAvailable) products(shelf(bar)).get(0).getTag()));
        // Each pair is rows then columns, passed into a fresh pager adapter so the page is rebuilt
        // with that grid.
        for (int[] grid : new int[][]{{1, 4}, {2, 5}, {3, 2}, {4, 3}}) {
            ((ViewPager) bar.findViewById(R.id.pager_section_selected)).setAdapter(new ProductsActivity
                    .HelpPagerAdapter(bar.getSupportFragmentManager(), many, grid[0], grid[1], "", false));
            idle();
            View tapped = products(shelf(bar)).get(0);
            // Back with the circle open closes it, and the product button hidden by the tap must
            // be VISIBLE again.
            openCircle(bar, 0);
            bar.onBackPressed();
            idle();
            assertEquals(View.INVISIBLE, shelf(bar).getView().findViewById(R.id.root_circle).getVisibility());
            assertEquals(View.VISIBLE, tapped.getVisibility());
        }
    }

    @Test
    public void overviewShelvesOpenTheirSectionsAndTheFavourites() {
        ProductsActivity oxxo = store(1, null);
        ViewGroup overview = oxxo.findViewById(R.id.frame_fragment);
        // The overview's pages are its own fragments.
        assertEquals(1, oxxo.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.frame_fragment).count());
        assertFalse(oxxo.getSupportFragmentManager().findFragmentById(R.id.frame_fragment)
                .getChildFragmentManager().getFragments().isEmpty());
        // Overview shelves are tagged with the section name in lower case, so the beer shelf is
        // found by its tag.
        overview.findViewWithTag("cerveza").performClick();
        waitForLoaders(oxxo);
        assertEquals(View.VISIBLE, oxxo.findViewById(R.id.pager_section_selected).getVisibility());
        assertShelf(oxxo, ProductsFragment1x3.class, "CERVEZA", "$21.00", "$99.00");

        // Back returns from the section to the overview.
        beerWarning().dismiss();
        oxxo.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, overview.getVisibility());

        // The favourites shelf of the first overview page.
        oxxo.getSupportFragmentManager().findFragmentById(R.id.frame_fragment).getView()
                .findViewById(R.id.iv_favoritos).performClick();
        waitForLoaders(oxxo);
        assertEquals("FAVORITOS", text(oxxo, R.id.toolbar_title));
        assertEquals(6, products(shelf(oxxo)).size());
    }

    @Test
    public void favouritesAndRecommendedPutTheUsersFavouritesFirst() {
        ProductsActivity guest = store(1, null);
        // As a guest, the favourites grid shows the server's recommended order.
        guest.findViewById(R.id.btn_favourites).performClick();
        waitForLoaders(guest);
        assertEquals(Arrays.asList("Agua Natural 1L", "Cerveza Victoria 6 pack", "Coca-Cola 600ml"),
                names(shelf(guest)).subList(0, 3));

        signIn("ana@example.com");
        // The same store opened with a birthdate after sign-in shows the user's own favourites
        // first, then the recommended ones.
        ProductsActivity ana = store(1, "1990-04-12");
        ana.findViewById(R.id.btn_favourites).performClick();
        waitForLoaders(ana);
        assertEquals(View.VISIBLE, ana.findViewById(R.id.pager_section_selected).getVisibility());
        assertTrue(shelf(ana) instanceof ProductsFragment3x3);
        // The first three names show the user's favourite moved to the front, and the list still
        // stops at six products.
        List<String> shelf = names(shelf(ana));
        assertEquals(Arrays.asList("Coca-Cola 600ml", "Agua Natural 1L", "Cerveza Victoria 6 pack"), shelf.subList(0, 3));
        assertEquals(6, shelf.size());
        assertFalse(shelf.contains("Cacahuates Japoneses 60g"));
    }

    @Test
    public void registeredUserMarksAndUnmarksAFavourite() {
        signIn("ana@example.com");
        ProductsActivity ana = store(1, "1990-04-12");
        pickCategory(ana, BOTANAS);
        // The favourite button belongs to the activity's detail sheet, so one reference stays
        // valid across the detail being opened again.
        View favourite = ana.findViewById(R.id.btn_detail_add_favorites);

        openDetail(ana, 0);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        // The button's tag holds a Boolean for whether the product is marked.
        assertEquals(false, favourite.getTag());
        favourite.performClick();
        waitForLoaders(ana);
        assertEquals(true, favourite.getTag());
        // The server's favourites now hold the new product's id next to the one that was already
        // there.
        assertEquals(Arrays.asList(1001L, 1003L), favouriteIds());

        // The reloaded favourites mark the product when its detail opens again.
        openDetail(ana, 0);
        assertEquals(true, favourite.getTag());
        favourite.performClick();
        waitForLoaders(ana);
        assertEquals(false, favourite.getTag());
        // Unmarking removes that id on the server and leaves the original favourite.
        assertEquals(Arrays.asList(1001L), favouriteIds());

        // Guests have no favourites.
        signOut();
        // Signed out, the same detail hides its favourite button entirely.
        ProductsActivity guest = store(1, null);
        pickCategory(guest, BOTANAS);
        openDetail(guest, 0);
        assertEquals(View.GONE, guest.findViewById(R.id.btn_detail_add_favorites).getVisibility());
    }

    @Test
    public void searchShowsMatchesOrNoProducts() {
        ProductsActivity oxxo = store(1, null);
        ((ViewGroup) oxxo.findViewById(R.id.frame_fragment)).findViewWithTag("cerveza").performClick();
        waitForLoaders(oxxo);
        beerWarning().dismiss();
        click(oxxo, R.id.btn_search);
        SearchView search = oxxo.findViewById(R.id.searchview);
        assertEquals(View.VISIBLE, search.getVisibility());

        // setQuery with submit set to true starts the search loader.
        search.setQuery("cerveza", true);
        waitForLoaders(oxxo);
        assertEquals(View.VISIBLE, oxxo.findViewById(R.id.pager_section_selected).getVisibility());
        assertEquals(Arrays.asList("Cerveza Corona 355ml", "Cerveza Victoria 6 pack"), names(shelf(oxxo)));
        assertEquals(View.GONE, oxxo.findViewById(R.id.tv_no_products).getVisibility());

        // An empty query searches nothing.
        search.setQuery("", true);
        // An empty query starts no loader, and the shelf keeps its previous two results.
        assertFalse(oxxo.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(2, products(shelf(oxxo)).size());

        search.setQuery("pizza", true);
        waitForLoaders(oxxo);
        // No match leaves the pager with zero pages and shows the no-products text.
        assertEquals(0, ((ViewPager) oxxo.findViewById(R.id.pager_section_selected)).getAdapter().getCount());
        assertEquals(View.VISIBLE, oxxo.findViewById(R.id.tv_no_products).getVisibility());

        // Back closes the search and brings the favourites back, after a shelf too.
        oxxo.onBackPressed();
        waitForLoaders(oxxo);
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(6, products(shelf(oxxo)).size());
        assertEquals("FAVORITOS", text(oxxo, R.id.toolbar_title));
    }

    @Test
    public void productDetailShowsTheProductAndCountsFromOne() {
        ProductsActivity oxxo = store(1, null);
        pickCategory(oxxo, LECHE);
        openDetail(oxxo, 0);
        View detail = oxxo.findViewById(R.id.bottom_sheet_detail);
        // Opening the detail expands its bottom sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(detail).getState());
        assertEquals("Leche Entera 1L", text(oxxo, R.id.tv_product_name));
        assertEquals("Leche de vaca pasteurizada", text(oxxo, R.id.tv_product_description));
        assertEquals("$26.50 c/u", text(oxxo, R.id.tv_product_price_unit));

        // The counter starts at 1, so two taps give 3, and 3 × $26.50 = $79.50.
        detail.findViewById(R.id.add_btn).performClick();
        detail.findViewById(R.id.add_btn).performClick();
        assertEquals("3", ((TextView) detail.findViewById(R.id.counter_txt)).getText().toString());
        assertEquals("$79.50", text(oxxo, R.id.tv_detail_total_current_product));
        // Three removals stop at 1 and do not reach 0, which brings the total back to one unit
        // price of $26.50.
        for (int i = 0; i < 3; i++) {
            detail.findViewById(R.id.remove_btn).performClick();
        }
        assertEquals("1", ((TextView) detail.findViewById(R.id.counter_txt)).getText().toString());
        assertEquals("$26.50", text(oxxo, R.id.tv_detail_total_current_product));

        // Back collapses the detail sheet.
        oxxo.onBackPressed();
        idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(detail).getState());
    }

    @Test
    public void addingToTheCartRunsTheCashierAndSumsTheLines() throws Exception {
        ProductsActivity oxxo = store(1, null);
        pickCategory(oxxo, REFRESCOS);

        // Circle menu: two more, one less, into the basket.
        View circle = openCircle(oxxo, 0);
        circle.findViewById(R.id.btn_circle_more).performClick();
        circle.findViewById(R.id.btn_circle_more).performClick();
        circle.findViewById(R.id.btn_circle_less).performClick();
        // The circle counter starts at 1: plus two and minus one gives 2.
        assertEquals("2", ((TextView) circle.findViewById(R.id.tv_circle_basket)).getText().toString());
        circle.findViewById(R.id.tv_circle_basket).performClick();
        // 2 × $18.00 = $36.00 in the counters at the bottom.
        assertEquals("2 productos", text(oxxo, R.id.tv_counter_total_products));
        assertEquals("$36.00", text(oxxo, R.id.tv_counter_total_price));
        assertEquals(View.VISIBLE, oxxo.findViewById(R.id.iv_product_added).getVisibility());
        // Adding to the cart starts the scanner animation and plays the beep, which the SoundPool
        // shadow records.
        assertTrue(((AnimationDrawable) oxxo.findViewById(R.id.iv_code_bar_scanner).getBackground()).isRunning());
        assertTrue(shadowOf(soundPool(oxxo)).wasResourcePlayed(R.raw.beep));

        // Detail sheet: the same product joins its line, another one makes a new line.
        openDetail(oxxo, 0);
        // The detail counter starts at 1, so the same product's line grows from 2 to 3.
        oxxo.findViewById(R.id.btn_detail_add_cart).performClick();
        openDetail(oxxo, 1);
        // The second product gets a count of 2 through one add tap, and it makes a second line.
        oxxo.findViewById(R.id.bottom_sheet_detail).findViewById(R.id.add_btn).performClick();
        oxxo.findViewById(R.id.btn_detail_add_cart).performClick();
        idle();
        // The lines come to 3 + 2 = 5 items, and 3 × $18.00 + 2 × $12.00 = $78.00.
        assertEquals("5 productos", text(oxxo, R.id.tv_counter_total_products));
        assertEquals("$78.00", text(oxxo, R.id.tv_counter_total_price));
        assertEquals(2, cart(oxxo).size());
        // The cart list is read from the activity's private orderProducts field.
        assertEquals(3, cart(oxxo).get(0).getQuantity());
    }

    @Test
    public void ticketEditsTheCartAndShowsTheDeliveryCost() {
        ProductsActivity oxxo = store(1, null);
        // With an empty cart, the ticket toggle only shows a snackbar.
        click(oxxo, R.id.btn_toggle_overview);
        assertEquals(oxxo.getString(R.string.error_empty_cart), snackText(oxxo));

        pickCategory(oxxo, REFRESCOS);
        addToCart(oxxo, 0);
        addToCart(oxxo, 1);
        click(oxxo, R.id.wrapper_price_count);
        View ticket = oxxo.findViewById(R.id.bottom_sheet_ticket);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(ticket).getState());
        // One unit at $18.00 and one at $12.00 give a $30.00 subtotal, and adding $17.00 delivery
        // gives $47.00.
        assertEquals("Envío: $17.00", text(oxxo, R.id.tv_ticket_delivery_cost));
        assertEquals("Subtotal: $30.00", text(oxxo, R.id.tv_ticket_subtotal));
        assertEquals("$47.00", text(oxxo, R.id.tv_ticket_total));

        RecyclerView lines = oxxo.findViewById(R.id.recyclerView);
        assertEquals(2, lines.getAdapter().getItemCount());
        View first = lines.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(texts(first).contains("Coca-Cola 600ml"));
        first.findViewById(R.id.add_btn).performClick();
        // One more of the first line: 2 × $18.00 + $12.00 = $48.00, and $65.00 once delivery is
        // added.
        assertEquals("Subtotal: $48.00", text(oxxo, R.id.tv_ticket_subtotal));
        assertEquals("$65.00", text(oxxo, R.id.tv_ticket_total));
        // Deleting the second line leaves only the first, with its two units.
        lines.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_product_btn).performClick();
        idle();
        assertEquals(1, lines.getAdapter().getItemCount());
        assertEquals("2 productos", text(oxxo, R.id.tv_counter_total_products));

        // Emptying asks first, then clears the cart and closes the ticket.
        click(oxxo, R.id.btn_ticket_empty);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Emptying leaves 0 products, but the ticket total still shows the $17.00 delivery, and
        // the sheet collapses.
        idle();
        assertEquals("0 productos", text(oxxo, R.id.tv_counter_total_products));
        assertEquals("$17.00", text(oxxo, R.id.tv_ticket_total));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(ticket).getState());
    }

    @Test
    public void checkoutPostsTheCartAndOpensTheConfirmation() {
        signIn("ana@example.com");
        ProductsActivity ana = store(1, "1990-04-12");
        pickCategory(ana, CERVEZA);
        addToCart(ana, 0);
        pickCategory(ana, REFRESCOS);
        addToCart(ana, 0);
        click(ana, R.id.btn_toggle_overview);
        click(ana, R.id.btn_ticket_continue);
        // Continue posts the cart and then starts the confirmation; waiting for loaders lets the
        // post finish first.
        waitForLoaders(ana);

        Intent confirmation = nextStarted(ana);
        assertEquals(OrderConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // The confirmation carries client id 54 and the $17.00 delivery price.
        assertEquals(54L, confirmation.getLongExtra("client_id", 0));
        assertEquals(17.0, confirmation.getDoubleExtra("deliveryprice", 0), 0.001);
        // Reads the server's cart for client 54 straight from the loader; it holds the two lines
        // in the order they were added.
        ArrayList<ProductShop> posted = new GetCartLoader(context, 54).loadInBackground().getParcelableArrayList("product_shop");
        assertEquals(Arrays.asList("Cerveza Corona 355ml", "Coca-Cola 600ml"),
                Arrays.asList(posted.get(0).getProductName(), posted.get(1).getProductName()));

        // Back from the confirmation, where the cart was edited, the cart is reloaded.
        new ModifyShoppingCartLoader(context, 54, posted.get(0).getBasketId(), 3, false).loadInBackground();
        // Taking the stored controller through stop and restart makes the store load the cart
        // again.
        controller.pause().stop().restart().start().resume();
        waitForLoaders(ana);
        // 3 beers + 1 soft drink = 4 products, and 3 × $21.00 + $18.00 = $81.00.
        assertEquals("4 productos", text(ana, R.id.tv_counter_total_products));
        assertEquals("$81.00", text(ana, R.id.tv_counter_total_price));
    }

    // ---- Rules and branches ----

    @Test
    public void ageCheckStopsMinorsAndAsksUnknownAgesForABirthdate() {
        // A known minor gets the error and stays.
        signIn("mario@example.com");
        // A 2012 birthdate makes the user a minor, so checkout shows the error and starts nothing.
        ProductsActivity mario = checkoutBeer(store(1, "2012-03-01"));
        assertEquals(mario.getString(R.string.age_required_content_one), snackText(mario));
        assertNull(nextStarted(mario));

        // A guest is asked: today's date is refused, an adult date goes on.
        signOut();
        ProductsActivity guest = checkoutBeer(store(1, null));
        // A guest has no birthdate, so continue opens the age dialog.
        MaterialDialog age = (MaterialDialog) latestDialog();
        TextView birth = age.getCustomView().findViewById(R.id.tv_date_of_birth);
        age.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(guest.getString(R.string.age_required_not_older), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(guest));

        // After the refusal, continue has to be tapped again, and that shows a new dialog whose
        // views are looked up afresh.
        click(guest, R.id.btn_ticket_continue);
        waitForLoaders(guest);
        age = (MaterialDialog) latestDialog();
        birth = age.getCustomView().findViewById(R.id.tv_date_of_birth);
        birth.performClick();
        idle();
        // The library's date picker is shown as a fragment under this tag.
        DatePickerDialog picker = (DatePickerDialog) guest.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month is counted from zero, so 0 is January, and the field shows day/month/year as
        // 5/1/2000.
        picker.onDayOfMonthSelected(2000, 0, 5);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        assertEquals("5/1/2000", birth.getText().toString());
        age.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // An adult date closes the dialog and starts the confirmation.
        assertFalse(age.isShowing());
        assertEquals(OrderConfirmationActivity.class.getName(), nextStarted(guest).getComponent().getClassName());

        // Without age-restricted products nobody is asked.
        ProductsActivity water = store(1, null);
        pickCategory(water, AGUA);
        addToCart(water, 0);
        click(water, R.id.btn_toggle_overview);
        click(water, R.id.btn_ticket_continue);
        waitForLoaders(water);
        assertEquals(OrderConfirmationActivity.class.getName(), nextStarted(water).getComponent().getClassName());
    }

    @Test
    public void leavingWithACartAsksFirstAndUnavailableProductsStayLocked() {
        ProductsActivity oxxo = store(1, null);
        pickCategory(oxxo, BOTANAS);
        // The unavailable product is locked and opens no menu.
        View locked = products(shelf(oxxo)).get(1);
        locked.performClick();
        assertEquals(View.INVISIBLE, shelf(oxxo).getView().findViewById(R.id.root_circle).getVisibility());
        assertEquals(View.VISIBLE, shelf(oxxo).getView().findViewById(R.id.iv_locked_product_two).getVisibility());

        addToCart(oxxo, 0);
        oxxo.onBackPressed();   // back to the overview
        idle();
        oxxo.onBackPressed();   // the cart would be lost
        idle();
        MaterialDialog lose = (MaterialDialog) latestDialog();
        assertEquals(oxxo.getString(R.string.warning_lose_cart_content), lose.getContentView().getText().toString());
        // Cancelling keeps the store open; on the next back press, confirming finishes it.
        lose.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(oxxo.isFinishing());
        oxxo.onBackPressed();
        idle();
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(oxxo.isFinishing());
    }

    // ---- Steps ----

    private void signOut() {
        // Logs out through NetworkUtils, so the stores opened next run as a guest.
        com.lannenia.yovoy.network.NetworkUtils.attemptLogout(context);
    }

    /** Opens the store as ClientsFragment does for the point inside coverage. */
    private ProductsActivity store(long category, String birthdate) {
        // A null birthdate stands for an unknown age, and category 1 or 2 picks which store opens.
        Intent intent = new Intent(context, ProductsActivity.class)
                .putExtra("birthdate", birthdate).putExtra("latitude", 19.4230).putExtra("longitude", -99.1630)
                .putExtra("client_logo", "clients/54.png").putExtra(ProductsActivity.KEY_CATEGORY, category)
                .putExtra("id", 0L);
        return open(intent);
    }

    private ProductsActivity open(Intent intent) {
        // Building with setup() runs create, start and resume, and the controller is kept for
        // later lifecycle steps.
        controller = Robolectric.buildActivity(ProductsActivity.class, intent).setup();
        waitForLoaders(controller.get());
        return controller.get();
    }

    private static RecyclerView categories(ProductsActivity activity) {
        return activity.findViewById(R.id.recycler_categories);
    }

    /** Opens the categories sheet from the toolbar title and taps the section at the position. */
    private static void pickCategory(ProductsActivity activity, int position) {
        // Tapping the title expands the categories sheet; picking a section must collapse it
        // again.
        click(activity, R.id.toolbar_title);
        View sheet = activity.findViewById(R.id.bottom_sheet_categories);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        RecyclerView recycler = categories(activity);
        // RecyclerView only has view holders for laid-out rows, so the row is scrolled into view
        // and laid out before it is looked up.
        recycler.scrollToPosition(position);
        idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.category_button).performClick();
        waitForLoaders(activity);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
    }

    /**
     * The product count must equal the number of prices given, and each price must appear
     * somewhere in the shelf's texts.
     */
    private static void assertShelf(ProductsActivity activity, Class<?> grid, String title, String... shown) {
        assertEquals(title, text(activity, R.id.toolbar_title));
        BaseProductFragment shelf = shelf(activity);
        assertEquals(grid, shelf.getClass());
        assertEquals(shown.length, products(shelf).size());
        assertTrue(texts(shelf.getView()).containsAll(Arrays.asList(shown)));
    }

    /** The grid page the pager shows. */
    private static BaseProductFragment shelf(ProductsActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager_section_selected);
        // Asks the adapter for the page at the pager's current item, which is cast to the product
        // grid fragment.
        return (BaseProductFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The product buttons of a grid page, in reading order. */
    private static List<View> products(Fragment shelf) {
        List<View> found = new ArrayList<>();
        collectProducts(shelf.getView(), found);
        return found;
    }

    /**
     * Depth-first and in child order, so products come out in layout order; root_circle is skipped
     * because the circle menu also carries a ProductAvailable tag.
     */
    private static void collectProducts(View view, List<View> found) {
        if (view.getTag() instanceof ProductAvailable && view.getId() != R.id.root_circle) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectProducts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static List<String> names(Fragment shelf) {
        List<String> names = new ArrayList<>();
        for (View product : products(shelf)) {
            names.add(((ProductAvailable) product.getTag()).getProductName());
        }
        return names;
    }

    /** Taps a product of the shown grid and returns its circle menu. */
    private static View openCircle(ProductsActivity activity, int index) {
        // The tap must make the circle menu VISIBLE, otherwise the assertion fails at once.
        BaseProductFragment shelf = shelf(activity);
        products(shelf).get(index).performClick();
        View circle = shelf.getView().findViewById(R.id.root_circle);
        assertEquals(View.VISIBLE, circle.getVisibility());
        return circle;
    }

    private static void openDetail(ProductsActivity activity, int index) {
        // The circle's info button opens the detail sheet, which settles only after the looper
        // idles.
        openCircle(activity, index).findViewById(R.id.btn_circle_info).performClick();
        idle();
    }

    private static void addToCart(ProductsActivity activity, int index) {
        // The circle's basket entry adds the product with its current count.
        openCircle(activity, index).findViewById(R.id.tv_circle_basket).performClick();
        idle();
    }

    /**
     * Adds the beer at index 1 after dismissing the section warning, then opens the ticket and
     * continues, so the age check runs.
     */
    private ProductsActivity checkoutBeer(ProductsActivity activity) {
        pickCategory(activity, CERVEZA);
        beerWarning().dismiss();
        addToCart(activity, 1);
        click(activity, R.id.btn_toggle_overview);
        click(activity, R.id.btn_ticket_continue);
        waitForLoaders(activity);
        return activity;
    }

    /** The section's age warning (the progress dialog may have shown after it). */
    private static MaterialDialog beerWarning() {
        // The newest dialog may be the progress dialog, so every shown dialog is scanned for a
        // showing MaterialDialog with the warning text; the test fails if none matches.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing() && "Venta exclusiva para mayores de 18 años."
                    .equals(((MaterialDialog) dialog).getContentView().getText().toString())) {
                return (MaterialDialog) dialog;
            }
        }
        throw new AssertionError("no age warning");
    }

    private List<Long> favouriteIds() {
        List<Long> ids = new ArrayList<>();
        // Runs the favourites loader synchronously for client 54 and collects the product ids in
        // server order.
        Bundle result = new GetFavouritesLoader(context, 54).loadInBackground();
        for (Object product : result.getParcelableArrayList("product_list")) {
            ids.add(((ProductAvailable) product).getProductId());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ProductShop> cart(ProductsActivity activity) throws Exception {
        return (ArrayList<ProductShop>) field(activity, "orderProducts");
    }

    private static android.media.SoundPool soundPool(ProductsActivity activity) throws Exception {
        return (android.media.SoundPool) field(activity, "soundPool");
    }

    /**
     * getDeclaredField only finds fields declared on ProductsActivity itself, and setAccessible
     * lets a private field be read; a renamed field throws NoSuchFieldException.
     */
    private static Object field(ProductsActivity activity, String name) throws Exception {
        Field field = ProductsActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }
}
