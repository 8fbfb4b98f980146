/*
 * Runs ResponseParser on hand-built JSON and sign-in answers, then checks what it leaves in the
 * shared Model singleton. The loan and hold helpers build one JSON object per item, so each test
 * changes only the fields it cares about: bibsys number, fine, pickup place or end-hold date. Each
 * parse rewrites the Model that the next assertion reads. Steps within a test therefore depend on
 * their order, and a good answer is parsed first wherever a later failure must be shown to change
 * nothing.
 */
package com.dorratia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratia.app.AppTestCase;
import com.dorratia.app.Model;
import com.dorratia.model.Loan;
import com.dorratia.model.Request;
import com.dorratia.model.RequestGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;

public class ResponseParserTest extends AppTestCase {

	/**
	 * Builds one loan object whose loan id and title come from the bibsys number. For example,
	 * loan("B1", "") gives loanid "LB1" and title "TB1". An empty fine is read as 0, as the first
	 * test asserts.
	 */
	static String loan(String bibsys, String fine) {
		return "{\"loanid\":\"L" + bibsys + "\",\"title\":\"T" + bibsys + "\",\"authors\":\"A\",\"bibsysnumber\":\"" + bibsys
				+ "\",\"admnumber\":\"1\",\"duedate\":\"20300101\",\"fine\":\"" + fine + "\",\"renew\":\"Y\"}";
	}

	/**
	 * The title also serves as the bibsys number. An endholddate of "00000000" puts the hold among
	 * the not-yet-arrived groups, as the first test shows.
	 */
	static String hold(String title, String place, String endHold) {
		return "{\"title\":\"" + title + "\",\"authors\":\"A\",\"bibsysnumber\":\"" + title + "\",\"admnumber\":\"1\",\"pickuplocation\":\""
				+ place + "\",\"status\":\"S\",\"endrequestdate\":\"20300101\",\"endholddate\":\"" + endHold + "\"}";
	}

	/**
	 * Collects the titles in the group's own order, so assertions on the result also check the
	 * order in which requests joined the group.
	 */
	static List<String> titles(RequestGroup group) {
		List<String> titles = new ArrayList<String>();
		for (Request request : group.getRequests())
			titles.add(request.getBook().getTitle());
		return titles;
	}

	@Test
	public void holdsAreGroupedByPickupPlaceIgnoringCaseAndByArrival() {
		// Holds a and c share a pickup place that differs only in case, and b has another place.
		// Hold d has the all-zero end date. The expected result is two awaiting groups and one
		// not-arrived group.
		new ResponseParser().parseLoandAndHoldsResponse("{\"loans\":[" + loan("B1", "") + "],\"holds\":["
				+ hold("a", "Central", "20300101") + "," + hold("b", "North", "20300102") + "," + hold("c", "CENTRAL", "20300103") + ","
				+ hold("d", "Central", "00000000") + "]}");
		List<RequestGroup> awaiting = Model.getInstance().getRequestsAwaiting();
		assertEquals(2, awaiting.size());
		// The group keeps the spelling of the first hold seen, "Central", not the later "CENTRAL".
		assertEquals("Central", awaiting.get(0).getTitle());
		assertEquals(List.of("a", "c"), titles(awaiting.get(0)));
		assertEquals(List.of("b"), titles(awaiting.get(1)));
		List<RequestGroup> notArrived = Model.getInstance().getRequestsNotYetArrived();
		assertEquals(1, notArrived.size());
		assertTrue(notArrived.get(0).isNotYetArrived());
		assertFalse(awaiting.get(0).isNotYetArrived());
		Loan loan = Model.getInstance().getLoans().get(0);
		assertEquals(0f, loan.getFine(), 0f);
		assertEquals('Y', loan.getCanRenew());

		// parseRequests joins the caller's existing groups and leaves the Model alone.
		ArrayList<RequestGroup> arrived = new ArrayList<RequestGroup>(awaiting), waiting = new ArrayList<RequestGroup>();
		// The lower-case "north" joins the existing "North" group at index 1 of arrived. "South",
		// with the zero end date, starts a new group in waiting. The Model still holds its 2
		// awaiting groups afterwards.
		new ResponseParser().parseRequests("{\"holds\":[" + hold("e", "north", "20300104") + "," + hold("f", "South", "00000000") + "]}",
				arrived, waiting);
		assertEquals(List.of("b", "e"), titles(arrived.get(1)));
		assertEquals("South", waiting.get(0).getTitle());
		assertEquals(2, Model.getInstance().getRequestsAwaiting().size());
	}

	@Test
	public void aBadAnswerLeavesTheLoansAsTheyWereAndReportsAnError() {
		// Sets a known state first: one loan with fine 2.5 and one awaiting group. The update time
		// read after it is the baseline for the final assertion.
		new ResponseParser().parseLoandAndHoldsResponse("{\"loans\":[" + loan("B1", "2.5") + "],\"holds\":[" + hold("a", "Central", "20300101") + "]}");
		long updated = Model.getInstance().getLastUpdatedTimeInMillis();
		List<Object> events = new ArrayList<Object>();
		Observer observer = (observable, event) -> events.add(event);
		Model.getInstance().addObserver(observer);
		// The unreadable fine "much" in the second loan rejects the whole answer, so B2, which
		// parsed, is not kept either. "not json" is rejected too. Each failure reaches observers
		// as one event, which gives the two equal events checked below. Neither failure changes
		// the loans, the holds or the update time.
		new ResponseParser().parseLoandAndHoldsResponse("{\"loans\":[" + loan("B2", "") + "," + loan("B3", "much") + "],\"holds\":[]}");
		new ResponseParser().parseLoandAndHoldsResponse("not json");
		assertEquals(List.of(-666, -666), events);
		assertEquals(1, Model.getInstance().getLoans().size());
		assertEquals(2.5f, Model.getInstance().getLoans().get(0).getFine(), 0f);
		assertEquals(1, Model.getInstance().getRequestsAwaiting().size());
		assertEquals(updated, Model.getInstance().getLastUpdatedTimeInMillis());
	}

	@Test
	public void aSignInAnswerIsStoredOnlyWhenItIsWhole() {
		ResponseParser parser = new ResponseParser();
		// Three answers are refused: one with no root element, one with no closing root tag and
		// one with no sk field. Only the fourth, whose root sits inside a body, stores the key and
		// the profile.
		parser.parseLoginResponse("<html>Sign in</html>");
		parser.parseLoginResponse("<root>{\"status\":\"ok\",\"sk\":\"K\",\"profile\":\"P\"}");
		parser.parseLoginResponse("<root>{\"status\":\"ok\",\"profile\":\"P\"}</root>");
		assertNull(Model.getInstance().getSerialKey());
		parser.parseLoginResponse("<body><root>{\"status\":\"ok\",\"sk\":\"K\",\"profile\":\"P\"}</root></body>");
		assertEquals("K", Model.getInstance().getSerialKey());
		assertEquals("P", Model.getInstance().getProfile());
	}

	/**
	 * Adds one success entry, with reply code "0000" and a new due date, for each bibsys number
	 * given. The refused entry for B0 is always appended last. Commas go only between entries,
	 * tracked by the builder's length being past the opening bracket.
	 */
	static String renewAnswer(String... bibsysRenewed) {
		StringBuilder answer = new StringBuilder("[");
		for (String bibsys : bibsysRenewed)
			answer.append(answer.length() > 1 ? "," : "").append("{\"bibsysnumber\":\"").append(bibsys)
					.append("\",\"result\":{\"replycode\":\"0000\",\"newduedate\":\"20310101\"}}");
		return answer.append(",{\"bibsysnumber\":\"B0\",\"result\":{\"replycode\":\"0101\",\"newduedate\":\"\"}}]").toString();
	}

	/**
	 * Parses a full answer with loans B0 up to B(loans-1) and no holds, so the renewal answer has
	 * loans to match. Returns the parser's summary text for that answer.
	 */
	static String summary(int loans, String answer) {
		StringBuilder json = new StringBuilder("{\"loans\":[");
		for (int i = 0; i < loans; i++)
			json.append(i > 0 ? "," : "").append(loan("B" + i, ""));
		new ResponseParser().parseLoandAndHoldsResponse(json.append("],\"holds\":[]}").toString());
		return new ResponseParser().parseLoanExtensionResponse(answer);
	}

	@Test
	public void theFiveRenewalSummaries() {
		// The single loan B0 gets only the refusal, which gives the singular "could not be
		// renewed" text.
		assertEquals("Your loan could not be renewed.", summary(1, renewAnswer()));
		// An unparseable answer counts as nothing renewed and uses the plural wording for two
		// loans.
		assertEquals("None of your loans could be renewed.", summary(2, "not json"));
		// The lower-case "b0" still matches loan B0. The refusal for B0 that follows it does not
		// change the summary.
		assertEquals("Your loan has been renewed.", summary(1, renewAnswer("b0")));
		// Of loans B0, B1 and B2, only B2 is renewed. That loan sits at index 2 and gets the new
		// due date in 2031. Date.getYear counts from 1900, so the expected value is 131.
		assertEquals("1 of your 3 loans has been renewed.", summary(3, renewAnswer("B2")));
		Loan renewed = Model.getInstance().getLoans().get(2);
		assertTrue(renewed.isRenewed());
		assertEquals(2031 - 1900, renewed.getDueDate().getYear());
		assertFalse(Model.getInstance().getLoans().get(0).isRenewed());
		// Two renewed out of three switches to the "Of your N loans, M have been renewed."
		// wording.
		assertEquals("Of your 3 loans, 2 have been renewed.", summary(3, renewAnswer("B1", "B2")));
	}
}
