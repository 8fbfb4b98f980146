/*
 * Checks Model's last-update strings per language, saving and reading back loans and request
 * groups through LoansHoldsDAO, and Encryption's padding and round trip. The static builders make
 * loans due a number of days from now and request groups for one place and end hold date. titles
 * flattens groups to "place: title" strings for comparing.
 */
package com.dorratia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratia.model.Book;
import com.dorratia.model.Loan;
import com.dorratia.model.Request;
import com.dorratia.model.RequestGroup;
import com.dorratia.model.dao.LoansHoldsDAO;
import com.dorratia.utils.Encryption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ModelTest extends AppTestCase {

	/**
	 * Switches the app language, then sets the update time to 5 March 2013 at the given hour and
	 * minute; the seconds keep the current clock's value.
	 */
	static String[] dateAndTime(String language, int hour, int minute) {
		DorraTiaApp.getApplication().setLanguage(language);
		Calendar cal = Calendar.getInstance();
		cal.set(2013, Calendar.MARCH, 5, hour, minute);
		Model.getInstance().setLastUpdateTimes(cal);
		return new String[] { Model.getInstance().getDataUpdateDate(), Model.getInstance().getDataUpdateTime() };
	}

	@Test
	public void theLastUpdateShowsInEachLanguagesFormat() {
		// Dutch gives day-month-year and 24 hours. English gives 3.5.2013 and 12 hours, so 14:07
		// becomes 2:07 PM and 0:30 becomes 12:30 AM.
		assertEquals(List.of("5-3-2013", "14:07"), List.of(dateAndTime("nl", 14, 7)));
		assertEquals(List.of("3.5.2013", "2:07 PM"), List.of(dateAndTime("en", 14, 7)));
		assertEquals(List.of("3.5.2013", "12:30 AM"), List.of(dateAndTime("en", 0, 30)));
		// Another language leaves the strings as they were.
		assertEquals(List.of("3.5.2013", "12:30 AM"), List.of(dateAndTime("de", 9, 0)));
	}

	static Loan loan(String title, int daysFromToday) {
		Book book = new Book();
		book.setTitle(title);
		book.setBibsysnumber("B" + title);
		Loan loan = new Loan();
		loan.setBook(book);
		loan.setLoanID("L" + title);
		// The L keeps the product a long: 3 days are 259,200,000 ms, and 25 days or more would
		// overflow an int.
		loan.setDueDate(new Date(System.currentTimeMillis() + daysFromToday * 86400000L));
		return loan;
	}

	/**
	 * Every title becomes one request with the same place and end hold date.
	 */
	static RequestGroup group(String place, String endHoldDate, String... titles) {
		RequestGroup group = new RequestGroup();
		group.setTitle(place);
		for (String title : titles) {
			Book book = new Book();
			book.setTitle(title);
			Request request = new Request();
			request.setBook(book);
			request.setLocation(place);
			request.setEndHoldDate(endHoldDate);
			group.addRequest(request);
		}
		return group;
	}

	static List<String> titles(List<RequestGroup> groups) {
		List<String> titles = new ArrayList<String>();
		for (RequestGroup group : groups)
			for (Request request : group.getRequests())
				titles.add(group.getTitle() + ": " + request.getBook().getTitle());
		return titles;
	}

	@Test
	public void loansAndRequestsAreSavedAndReadBack() {
		LoansHoldsDAO dao = new LoansHoldsDAO(DorraTiaApp.getApplication());
		Loan due = loan("one", 3);
		dao.saveLoans(List.of(due, loan("two", 5)));
		// An empty list leaves the stored loans as they were.
		dao.saveLoans(new ArrayList<Loan>());
		List<Loan> loans = dao.getLoans();
		assertEquals(2, loans.size());
		// Loans are read back in the order saved, with the due date unchanged.
		assertEquals("one", loans.get(0).getBook().getTitle());
		assertEquals(due.getDueDate(), loans.get(0).getDueDate());

		// Not-yet-arrived groups go first and arrived groups second; the second argument may be
		// null.
		dao.saveRequests(List.of(group("Old", "00000000", "gone")), null);
		dao.saveRequests(List.of(group("North", "00000000", "c")), List.of(group("Central", "20300101", "a", "b")));
		// The second save replaced Old with North, and Central came in through the arrived list.
		assertEquals(List.of("Central: a", "Central: b"), titles(dao.getRequestsAwaiting()));
		assertEquals(List.of("North: c"), titles(dao.getRequestsNotYetArrived()));
		// Arrived requests alone replace the stored ones too, rather than adding another copy.
		dao.saveRequests(new ArrayList<RequestGroup>(), List.of(group("Central", "20300101", "a", "b")));
		assertEquals(List.of("Central: a", "Central: b"), titles(dao.getRequestsAwaiting()));
		assertEquals(List.of(), titles(dao.getRequestsNotYetArrived()));
	}

	@Test
	public void encryptionIsZeroPaddedAndRoundTrips() throws Exception {
		String key = "0123456789abcdef0123456789abcdef";
		byte[] cipher = Encryption.encrypt("seventeen letters", key);
		// 17 characters pad up to the next multiple of 16, which is 32 bytes, while 16 characters
		// fill one block with no extra padding.
		assertEquals(32, cipher.length);
		assertEquals("seventeen letters", Encryption.decrypt(cipher, key));
		assertEquals(16, Encryption.encrypt("sixteen letters!", key).length);
		assertTrue(Encryption.testHash().startsWith("test text 1231231"));
	}
}
