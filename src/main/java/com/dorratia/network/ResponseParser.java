/*
 * Turns server answers (plain JSON, or JSON wrapped in <root> tags) into model objects and hands
 * them to the shared Model singleton, tagged with a DorraTiaApp event constant. Each public method
 * handles one kind of answer: user name, login key and profile, loans with holds, holds alone into
 * lists the caller supplies, and loan renewal results. Parse failures are printed and swallowed,
 * so the Model simply keeps its previous data. Only the loans-and-holds parser reports an error
 * code, and only the renewal parser builds a message for the user.
 */
package com.dorratia.network;

import com.dorratia.app.Model;
import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.Book;
import com.dorratia.model.Loan;
import com.dorratia.model.Request;
import com.dorratia.model.RequestGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	private static ResponseParser _instance = null;

	/**
	 * Package-private, so only classes in com.dorratia.network can create a parser.
	 */
	ResponseParser() {
	}
	
	
	
	/**
	 * @param result json response
	 * 
	 * Parse a json containing user info
	 */
	public void parseDisplayName(String result ){
		// A null answer does nothing, and the Model is not updated.
		if (result != null) {
		try{
			JSONObject rootObject = new JSONObject(result);
			// getString throws JSONException when a key is absent, so a missing name, patronid or
			// solisid skips the Model update through the catch below.
			String displayName = rootObject.getString("name");
			String id = rootObject.getString("patronid");
			String solisId = rootObject.getString("solisid");
			Model.getInstance().setDisplayName(displayName,solisId,DorraTiaApp.EVENT_REQUEST_DISPLAY_NAME);
		}catch(Exception e){
			e.printStackTrace();
		}
		}
	}
	
	

	/**
	 * @param resultWithKeyAndStatus
	 * 
	 * Parse the serial key and "profile" and store them in the model; always returns null
	 */
	
	public String parseLoginResponse(String resultWithKeyAndStatus) {
		String tagStart = "<root>";
		String tagEnd = "</root>";
		// Example: for "x<root>{...}</root>", inTagStart is 1, so the JSON starts at 1 + 6 = 7. If
		// the end tag is missing, inTagEnd is -1 and substring throws, which the generic catch
		// absorbs.
		int inTagStart = resultWithKeyAndStatus.indexOf(tagStart);
		int inTagEnd = resultWithKeyAndStatus.indexOf(tagEnd);
		// Without a <root> tag nothing is parsed or stored.
		if(inTagStart != -1){
		try {
		String json = resultWithKeyAndStatus.substring(tagStart.length()+inTagStart, inTagEnd);
			JSONObject jObject = new JSONObject(json);
			String status = jObject.getString("status");
			String serialKey = jObject.getString("sk");
			String profile = jObject.getString("profile");
			Model.getInstance().setSerialKeyAndPofile(serialKey, profile, DorraTiaApp.EVENT_REQUEST_LOGIN);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return null;
		
	}

	

	/**
	 * Loans are parsed first, then holds. Everything is built in local lists, so the Model
	 * receives either the complete result or nothing.
	 */
	public void parseLoandAndHoldsResponse(String result) {
		ArrayList<Loan> loans = new ArrayList<Loan>();
		ArrayList<RequestGroup> arrivedRequests = new ArrayList<RequestGroup>();
		ArrayList<RequestGroup> notArrivedRequests = new ArrayList<RequestGroup>();
		try {
			JSONObject rootObject = new JSONObject(result);
			JSONArray array = rootObject.getJSONArray("loans");
			// Due dates must be eight digits, year then month then day; any other shape makes
			// parse throw, and the whole answer is rejected.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			for(int i=0; i < array.length(); i++){
				JSONObject jObject = array.getJSONObject(i);
				String title = jObject.getString("title");
				String author = jObject.getString("authors");
				Date dueDate = format.parse(jObject.getString("duedate"));
				Loan loan = new Loan();
				Book book = new Book();
				book.setTitle(title);
				book.setAuthor(author);
				book.setBibsysnumber(jObject.getString("bibsysnumber"));
				book.setAdmnumber(jObject.getString("admnumber"));
				
				loan.setLoanID(jObject.getString("loanid"));
				
				// An empty fine leaves the Loan's own default. A non-numeric fine throws
				// NumberFormatException, which the generic catch turns into error 666.
				if(!jObject.getString("fine").equalsIgnoreCase("")){
					loan.setFine(Float.parseFloat(jObject.getString("fine")));
				}
				
				loan.setBook(book);
				loan.setDueDate(dueDate);
				// Only the first character of "renew" is kept; an empty string throws and fails
				// the whole parse.
				loan.setCanRenew(jObject.getString("renew").charAt(0));
				loans.add(loan);
			}
			// A missing "holds" array throws here, discarding the loans already parsed.
			array = rootObject.getJSONArray("holds");
			for(int i=0; i < array.length(); i++){
				JSONObject jObject = array.getJSONObject(i);
				String title = jObject.getString("title");
				String author = jObject.getString("authors");
				String location = jObject.getString("pickuplocation");
				String status = jObject.getString("status");
				String startDate = jObject.getString("endrequestdate");
				String endDate = jObject.getString("endholddate");
				Book book = new Book();
				book.setTitle(title);
				book.setAuthor(author);
				book.setBibsysnumber(jObject.getString("bibsysnumber"));
				book.setAdmnumber(jObject.getString("admnumber"));
				Request req = new Request();
				req.setBook(book);
				req.setLocation(location);
				req.setStatus(status);
				req.setEndHoldDate(endDate);
				req.setEndRequestDate(startDate);
				
				// An end hold date of all zeros means the item has not arrived yet
				ArrayList<RequestGroup> whichList = arrivedRequests;
				if(endDate.equalsIgnoreCase("00000000"))
					whichList = notArrivedRequests;
				
				// Holds are grouped by pickup location, ignoring case. A new group is created only
				// when no existing group matches, so locations stay distinct and at most one group
				// receives each hold. Example: locations "Main", "main", "Annex" give two groups,
				// with the first titled "Main" and holding two requests.
				boolean found = false;
				for(RequestGroup group : whichList){
					for(Request item : group.getRequests()){
						if(item.getLocation().equalsIgnoreCase(req.getLocation())){
							group.addRequest(req);
							found= true;
							break;
						}
					}
				}
				if(!found){
					RequestGroup group = new RequestGroup();
					group.addRequest(req);
					// The group is titled with the location spelling of its first request.
					group.setTitle(req.getLocation());
					whichList.add(group);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Model.getInstance().showErrorCode(666);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			Model.getInstance().showErrorCode(666);
			return;
		}
		// Reached only when the whole answer parsed. A failure above reports error 666 and leaves
		// the Model's loans, holds and update time as they were.
		Calendar cal = Calendar.getInstance();
		Model.getInstance().setLastUpdateTimes(cal);
		
		Model.getInstance().setAllData(loans, arrivedRequests, notArrivedRequests, DorraTiaApp.EVENT_REQUEST_LOANSANDHOLD);
	}
	
	/**
	 * Fills the caller's lists in place and appends to groups already present, using the same
	 * grouping rule as the loans-and-holds parser. On a failure, holds added before the bad entry
	 * stay in the lists, and no error is reported to the Model.
	 */
	public void parseRequests(String result, ArrayList<RequestGroup> arrivedRequests, ArrayList<RequestGroup> notArrivedRequests) {
		try {
			JSONObject rootObject = new JSONObject(result);
			
			JSONArray array = rootObject.getJSONArray("holds");
			for(int i=0; i < array.length(); i++){
				JSONObject jObject = array.getJSONObject(i);
				String title = jObject.getString("title");
				String author = jObject.getString("authors");
				String location = jObject.getString("pickuplocation");
				String status = jObject.getString("status");
				String startDate = jObject.getString("endrequestdate");
				String endDate = jObject.getString("endholddate");
				Book book = new Book();
				book.setTitle(title);
				book.setAuthor(author);
				book.setBibsysnumber(jObject.getString("bibsysnumber"));
				book.setAdmnumber(jObject.getString("admnumber"));
				Request req = new Request();
				req.setBook(book);
				req.setLocation(location);
				req.setStatus(status);
				req.setEndHoldDate(endDate);
				req.setEndRequestDate(startDate);
				
				// An end hold date of all zeros means the item has not arrived yet
				ArrayList<RequestGroup> whichList = arrivedRequests;
				if(endDate.equalsIgnoreCase("00000000"))
					whichList = notArrivedRequests;
				
				boolean found = false;
				for(RequestGroup group : whichList){
					for(Request item : group.getRequests()){
						if(item.getLocation().equalsIgnoreCase(req.getLocation())){
							group.addRequest(req);
							found= true;
							break;
						}
					}
				}
				if(!found){
					RequestGroup group = new RequestGroup();
					group.addRequest(req);
					group.setTitle(req.getLocation());
					whichList.add(group);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parse the loan renewal result and build a summary message
	 * 
	 * @param result JSON string
	 */
	public String parseLoanExtensionResponse(String result) {
		// Counts the loans renewed so it can pick the summary text.
		int success = 0;
			System.out.println("result:" + result);
		String msg = "";
		List<Loan> extendedLoans = Model.getInstance().getLoans();
		// count is the number of loans the Model holds, not the number of entries in the answer,
		// and it drives the message wording.
		int count = extendedLoans.size();
		try {
			JSONArray array = new JSONArray(result);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			for(int i=0; i < array.length(); i++){

				JSONObject jObject = array.getJSONObject(i);
				String bibsysId =jObject.getString("bibsysnumber");
				JSONObject jObjectResult = jObject.getJSONObject("result");
				String errorCode =jObjectResult.getString("replycode");
				// Only reply code "0000" counts as a renewal. Other codes leave the matching loan
				// untouched.
				if("0000".equals(errorCode)){
					// The Loan objects returned by getLoans are changed directly. The loop stops
					// at the first loan whose bibsysnumber matches, ignoring case.
					for (Loan loan : extendedLoans) {
						if(loan.getBook().getBibsysnumber().equalsIgnoreCase(bibsysId)){
							if(errorCode.equalsIgnoreCase("0000")){
								loan.setRenewed(errorCode.equalsIgnoreCase("0000"));
								Date newDueDate = format.parse(jObjectResult.getString("newduedate"));
								loan.setDueDate(newDueDate);
								success++;
							}
							break;
						}
					}
				}
					
			}
			// The renewal update time is set only when the whole array parsed without an
			// exception.
			Calendar cal = Calendar.getInstance();
			Model.getInstance().setLastUpdateExtendLoans(cal);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSONException means the answer was not an array, so it is read again as an object
			// to get AuthStatus.
			try{
				JSONObject rootObject = new JSONObject(result);
				String authStatus = rootObject.getString("AuthStatus");
			}catch(JSONException je){
				je.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// The message and setExtensionLoans run in finally, so the caller gets a summary even
			// after a parse failure. Example: count 3 and success 0 gives the general failure
			// text; count 3 and success 1 gives the one-of-many text formatted with 3; count 3 and
			// success 2 gives the many-of-many text formatted with 3 and 2.
			if (success == 0) {
				if(count==1 )
					msg = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_loansext_one_fail);
				else msg = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_loansext_fail);
			} else {
				if(count==1 && success==1)
					msg = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_loansext_one_success);
				else if(count>=2&& success==1){
					String msgIn = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_loansext_one_of_many_success);
					msg = String.format(msgIn, count);
				}
				else{
					String msgIn = DorraTiaApp.getApplication().getResources().getString(R.string.msgbox_loansext_many_of_many_success);
					msg = String.format(msgIn, count,success);
				}
			}
			// The loan list is always passed on with the renew event, whether or not any loan was
			// renewed.
			Model.getInstance().setExtensionLoans(extendedLoans, DorraTiaApp.EVENT_REQUEST_RENEWLOANS);
		}
		return msg;  
	}

}
