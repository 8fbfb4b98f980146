/*
 * Drives the requests and loans list fragments through their host activities on Robolectric. Each
 * list row is built from the adapter, and a book's details are read from the latest dialog. The
 * tests also check that the re-login dialog opened for one error keeps its text and OK action when
 * a second error arrives, on both hosts.
 */
package com.dorratia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.app.AppTestCase;
import com.dorratia.app.Model;
import com.dorratia.librarianbertine.R;
import com.dorratia.services.RequestNotificationsService;
import com.dorratia.ui.activity.LoansNotificationActivityLauncher;
import com.dorratia.ui.activity.LoginActivity2;
import com.dorratia.ui.activity.RequestNotificationActivityLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FragmentsTest extends AppTestCase {

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the title and author from the most recent dialog's window, joined by " / ".
	 */
	static String bookDetails() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return text(dialog.getWindow().getDecorView(), R.id.booktitle) + " / " + text(dialog.getWindow().getDecorView(), R.id.author);
	}

	@Test
	public void requestsShowInTwoSectionsByPickupPlaceWithBookDetails() {
		signIn(ANNA_KEY, ANNA);
		// The requests check runs first, so the Model already holds requests when the screen
		// starts.
		Robolectric.buildService(RequestNotificationsService.class).create().startCommand(0, 1);
		idle();
		RequestNotificationActivityLauncher host = start(RequestNotificationActivityLauncher.class, null);
		ListView list = (ListView) host.findViewById(R.id.listViewRequest);
		assertEquals(4, list.getAdapter().getCount());
		// Only the first row of each section shows its header; null here means the header is GONE.
		// Within each section the pickup places follow the same order.
		String[] sections = { "Waiting for pickup", null, "Not yet arrived", null };
		String[] places = { "Central Library", "North Branch", "Central Library", "North Branch" };
		String[] books = { "Het Achterhuis", "Dune", "Beloved", "Siddhartha" };
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(sections[i] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.layout_header).getVisibility());
			if (sections[i] != null)
				assertEquals(sections[i], text(row, R.id.request_section));
			assertEquals(places[i], text(row, R.id.request_title));
			// The row's third child holds the book views, and the same child is clicked below to
			// open that book's details.
			assertEquals(books[i], text(((ViewGroup) row).getChildAt(2), R.id.booktitle));
		}
		((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(2).performClick();
		idle();
		assertEquals("Het Achterhuis / Frank, Anne", bookDetails());
	}

	@Test
	public void theLoansFragmentListsAndRenewsLoansAndShowsABooksDetailsOnTap() throws Exception {
		useServer(startServer());
		signIn(ANNA_KEY, ANNA);
		LoansNotificationActivityLauncher host = start(LoansNotificationActivityLauncher.class, null);
		ListView list = (ListView) host.findViewById(R.id.listview);
		assertEquals(4, list.getAdapter().getCount());
		// Tapping a loan row opens its details dialog, and the positive button then closes it.
		list.getAdapter().getView(0, null, list).performClick();
		idle();
		assertEquals("The Old Man and the Sea / Hemingway, Ernest", bookDetails());
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// Renewing against the server from startServer renews 3 of the 4 loans, and the summary
		// appears in a dialog.
		host.findViewById(R.id.extend_button).performClick();
		idle();
		assertEquals("Of your 4 loans, 3 have been renewed.", dialogText());
	}

	/**
	 * A refusal opens the re-login dialog; another error while it shows leaves its OK as it was.
	 */
	static void reLoginOutlastsAnotherError(Class<? extends Activity> hostClass) {
		signIn(ANNA_KEY, ANNA);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(hostClass).setup();
		Activity host = controller.get();
		// Error code 2 opens the re-login dialog. Code 1, shown while it is open, must leave its
		// text and action alone. Pressing OK then clears the serial key and starts LoginActivity2.
		Model.getInstance().showErrorCode(2);
		idle();
		Model.getInstance().showErrorCode(1);
		idle();
		assertEquals(host.getString(R.string.error_2_12), dialogText());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(Model.getInstance().getSerialKey());
		assertEquals(LoginActivity2.class.getName(), nextStarted(host));
		// The host is torn down, so the second call in the test below starts from a fresh
		// activity.
		controller.pause().stop().destroy();
	}

	@Test
	public void bothFragmentsKeepTheReLoginDialogsActionWhenAnotherErrorComes() {
		reLoginOutlastsAnotherError(LoansNotificationActivityLauncher.class);
		reLoginOutlastsAnotherError(RequestNotificationActivityLauncher.class);
	}
}
