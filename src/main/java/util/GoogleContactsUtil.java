/*
 * Runs as a standalone program against the Google Contacts data API: it signs in with fixed
 * credentials, prints the auth token, prints each contact's family name and ID, prints every group
 * title, then inserts one new contact into the group titled "All Legislators" and prints the
 * family name the server returns. All steps share one try block, so the first exception skips
 * everything after it and its stack trace is printed.
 */
package util;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;

import java.net.URL;

public class GoogleContactsUtil {

	public static void main(String[] args) {
		try {
			// Create a new Contacts service
			ContactsService contactsService = new ContactsService("MLIS+");

			// Set the username and password to use for this service
			contactsService.setUserCredentials("user@contacts.example", "PASSWORD");
			GoogleAuthTokenFactory.UserToken auth_token = (GoogleAuthTokenFactory.UserToken) contactsService
					.getAuthTokenFactory().getAuthToken();
			String token = auth_token.getValue();
			System.out.println(token);

			URL feedUrl = new URL("https://www.google.com/m8/feeds/contacts/user@contacts.example/full");
			ContactFeed resultFeed = contactsService.getFeed(feedUrl, ContactFeed.class);

			System.out.println(resultFeed.getCanPost());
			System.out.println("Your Contacts:");
			System.out.println();
			// Display contact entries from the result ContactFeed.
			for (int i = 0; i < resultFeed.getEntries().size(); i++) {
				ContactEntry entry = resultFeed.getEntries().get(i);
				// Entries with no name or no family name are skipped rather than printed.
				if (entry != null && entry.getName() != null && entry.getName().getFamilyName() != null) {
					System.out.println(entry.getName().getFamilyName().getValue());
					System.out.println(entry.getId());
				}
			}

			feedUrl = new URL("https://www.google.com/m8/feeds/groups/user@contacts.example/full");
			ContactGroupFeed groupsFeed = contactsService.getFeed(feedUrl, ContactGroupFeed.class);

			System.out.println(groupsFeed.getCanPost());
			System.out.println("Your Groups:");
			System.out.println();

			ContactGroupEntry allLegsGroup = null;
			for (int i = 0; i < groupsFeed.getEntries().size(); i++) {
				ContactGroupEntry entry = groupsFeed.getEntries().get(i);
				String title = entry.getTitle().getPlainText();
				System.out.println(title);
				// If several groups share this title the last one is kept; if none does,
				// allLegsGroup stays null, the membership step below throws, and the catch prints
				// it.
				if (title.equals("All Legislators")) {
					allLegsGroup = entry;
				}
			}

			ContactEntry contact = new ContactEntry();
			Name name = new Name();
			FamilyName lastName = new FamilyName();
			lastName.setValue("Legislator");
			name.setFamilyName(lastName);
			GivenName firstName = new GivenName();
			firstName.setValue("Larry");
			name.setGivenName(firstName);
			contact.setName(name);
			// Links the new contact to the chosen group through that group's ID.
			contact.addGroupMembershipInfo(new GroupMembershipInfo(false, allLegsGroup.getId()));

			feedUrl = new URL("https://www.google.com/m8/feeds/contacts/user@contacts.example/full");

			// Posts the contact to the contacts feed and gets back the entry as the server stored
			// it.
			ContactEntry response = contactsService.insert(feedUrl, contact);

			System.out.println(response.getName().getFamilyName().getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
