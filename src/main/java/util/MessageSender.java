/*
 * Turns recipient strings, accounts and files into one MIME message and hands it to JavaMail's
 * Transport. Every public entry point, whether a static method or the run of a thread, normalises
 * its inputs through splitAddresses, getEmails and toList. Each then calls the single private
 * send, which builds the message on a fresh session from getSession. Texts pass through
 * getTextAddress first, which maps a cell number and provider to a gateway address, and are then
 * sent like any plain email. The only shared state is the static alert flag and the fixed gateway
 * table.
 */
package util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends email over SMTP, and text messages as plain emails to a cell provider's email-to-SMS
 * gateway. The SMTP host and port come from the system properties mail.smtp.host and
 * mail.smtp.port, with localhost and 25 when they are unset. No authentication is used, and every
 * message comes from FROM.
 *
 * The static methods send on the calling thread. The thread form sends one message in the
 * background: new MessageSender(type, subject, recipients, message, attachments).start().
 * Failures are printed and never thrown to the caller.
 *
 * A recipient string may hold several addresses separated by commas or semicolons. Blank entries
 * are skipped, and an entry that is not a valid address is printed and skipped, so the others
 * still get the message.
 */
public class MessageSender extends Thread {

	/**
	 * The From address of every message; no reply-to is set unless a caller passes replyTos.
	 */
	public static final String FROM = "noreply@tracker.example";

	/**
	 * run compares the type against these strings ignoring case, so "email" and "TEXT" also work.
	 */
	public static final String EMAIL = "Email";
	public static final String TEXT = "Text";

	/**
	 * Set by Alert before it starts the thread for an advocate alert. While it is set, the
	 * messages of the thread form are sent marked as high priority.
	 */
	private static volatile boolean alert = false;

	/**
	 * Email-to-SMS gateway domains, keyed by provider name in lower case with everything but
	 * letters and digits taken out ("AT&T" is "att", "T-Mobile" is "tmobile").
	 */
	private static final HashMap<String, String> smsGateways = new HashMap<String, String>();
	static {
		// Several providers share one gateway. The keys must already be in the normalised form
		// that getTextAddress builds, or lookups will miss them.
		smsGateways.put("verizon", "vtext.com");
		smsGateways.put("att", "txt.att.net");
		smsGateways.put("cingular", "txt.att.net");
		smsGateways.put("tmobile", "tmomail.net");
		smsGateways.put("sprint", "messaging.sprintpcs.com");
		smsGateways.put("nextel", "messaging.nextel.com");
		smsGateways.put("uscellular", "email.uscc.net");
		smsGateways.put("virgin", "vmobl.com");
		smsGateways.put("boost", "sms.myboostmobile.com");
		smsGateways.put("cricket", "sms.cricketwireless.net");
		smsGateways.put("metropcs", "mymetropcs.com");
	}

	/**
	 * Fields of the thread form, fixed at construction and read only by run.
	 */
	private String type;
	private String subject;
	private String recipients;
	private String message;
	private File[] attachments;

	/**
	 * One message to send in the background with start(). type is "Email" or "Text". For an email,
	 * recipients is one or more addresses. For a text it is "cell/provider", such as
	 * "603-555-0100/Verizon", or an address at an SMS gateway. A text is sent as a plain email
	 * without attachments.
	 */
	public MessageSender(String type, String subject, String recipients, String message, File[] attachments) {
		this.type = type;
		this.subject = subject;
		this.recipients = recipients;
		this.message = message;
		this.attachments = attachments;
	}

	/**
	 * The flag is static and volatile, so it affects every MessageSender whose run has not yet
	 * read it, not just the next one. A caller that sets it must clear it again, or later
	 * background sends stay high priority.
	 */
	public static void setAlert(boolean isAlert) {
		alert = isAlert;
	}

	public void run() {
		// The type is matched against TEXT first. A text recipient that resolves to no gateway is
		// printed and dropped, and nothing is sent.
		if (TEXT.equalsIgnoreCase(type)) {
			String address = getTextAddress(recipients);
			if (address == null) {
				System.out.println("can't send text to " + recipients + ": unknown number or provider");
				return;
			}
			// Texts never carry attachments. alert is read here, at send time, not when the thread
			// was built.
			send(splitAddresses(address), null, null, null, subject, message, false, null, alert);
		} else if (EMAIL.equalsIgnoreCase(type)) {
			// Background emails are always plain text; html is false on this path.
			send(splitAddresses(recipients), null, null, null, subject, message, false, toList(attachments), alert);
		} else {
			// Any other type, null included, is printed and nothing is sent.
			System.out.println("unknown message type " + type + ", not sending " + subject);
		}
	}

	/**
	 * Sends a plain text email. attachment may be null.
	 */
	public static void sendEmail(String to, String subject, String body, File attachment) {
		sendEmail(to, subject, body, attachment, false);
	}

	/**
	 * Sends an email as plain text, or as HTML when html is true. attachment may be null.
	 */
	public static void sendEmail(String to, String subject, String body, File attachment, boolean html) {
		// The HTML form converts newlines first, so callers pass plain text with line breaks.
		send(splitAddresses(to), null, null, null, subject, html ? toHTML(body) : body, html, toList(attachment), false);
	}

	/**
	 * Sends a plain text email to one or more addresses with the given CC addresses.
	 */
	public static void sendEmail(String to, String[] ccs, String subject, String body, File attachment) {
		// Each CC string may hold several addresses, and an address repeated across them is kept
		// once.
		send(splitAddresses(to), splitAddresses(ccs), null, null, subject, body, false, toList(attachment), false);
	}

	/**
	 * Sends a plain text email to the accounts' email addresses.
	 */
	public static void sendEmail(ArrayList<Account> tos, String subject, String body, File attachment) {
		// Accounts with no email are left out. If none remain, send prints a note and returns
		// without sending.
		send(getEmails(tos), null, null, null, subject, body, false, toList(attachment), false);
	}

	/**
	 * Sends a plain text email to the accounts in tos, with the accounts in ccs as CC.
	 */
	public static void sendEmail(ArrayList<Account> tos, ArrayList<Account> ccs, String subject, String body, File attachment) {
		send(getEmails(tos), getEmails(ccs), null, null, subject, body, false, toList(attachment), false);
	}

	/**
	 * Sends a plain text email to the accounts with every file as an attachment.
	 */
	public static void sendEmailWithAttachments(ArrayList<Account> tos, String subject, String body, File[] attachments) {
		send(getEmails(tos), null, null, null, subject, body, false, toList(attachments), false);
	}

	/**
	 * Sends an HTML email. Line breaks in body become <br> tags. attachment may be null.
	 */
	public static void sendHTMLEmail(String to, String subject, String body, File attachment) {
		send(splitAddresses(to), null, null, null, subject, toHTML(body), true, toList(attachment), false);
	}

	/**
	 * Sends one HTML email to every address in tos, with replies going to replyTos and copies to
	 * ccs. Line breaks in body become <br> tags. attachment may be null.
	 */
	public static void sendHTMLEmail(String[] tos, String[] replyTos, ArrayList<String> ccs, String subject, String body, File attachment) {
		// ccs, being a list, goes through the list overload of splitAddresses, which converts it
		// to the array form.
		send(splitAddresses(tos), splitAddresses(ccs), null, splitAddresses(replyTos), subject, toHTML(body), true, toList(attachment), false);
	}

	/**
	 * As above, with every file as an attachment. attachments may be null.
	 */
	public static void sendHTMLEmail(String[] tos, String[] replyTos, ArrayList<String> ccs, String subject, String body, File[] attachments) {
		send(splitAddresses(tos), splitAddresses(ccs), null, splitAddresses(replyTos), subject, toHTML(body), true, toList(attachments), false);
	}

	/**
	 * Sends one HTML email to every address in tos, with replies going to replyTos and blind copies
	 * to bccs. Line breaks in body become <br> tags. attachments may be null.
	 */
	public static void sendHTMLEmail(String[] tos, String[] replyTos, String[] bccs, String subject, String body, File[] attachments) {
		// Blind copies are not shown to the other recipients, and this overload sets no CC.
		send(splitAddresses(tos), null, splitAddresses(bccs), splitAddresses(replyTos), subject, toHTML(body), true, toList(attachments), false);
	}

	/**
	 * Sends the report emails of the HJM group, as plain text or as HTML when html is true.
	 */
	public static void sendHJMEmail(String to, String subject, String body, File attachment, boolean html) {
		sendEmail(to, subject, body, attachment, html);
	}

	/**
	 * Sends the legislator emails of the ICI group. body is a whole HTML page and is sent as it
	 * is, without turning line breaks into <br> tags.
	 */
	public static void sendICIEmail(String to, String subject, String body, File attachment) {
		// html is true but toHTML is skipped, so newlines in the page stay newlines and the page's
		// own tags set the layout.
		send(splitAddresses(to), null, null, null, subject, body, true, toList(attachment), false);
	}

	/**
	 * Builds and sends one message. Nothing is sent when there is no valid TO address. Files that
	 * are null or missing are printed and left out.
	 */
	private static void send(ArrayList<InternetAddress> tos, ArrayList<InternetAddress> ccs, ArrayList<InternetAddress> bccs,
			ArrayList<InternetAddress> replyTos, String subject, String body, boolean html, ArrayList<File> files, boolean highPriority) {
		// A null subject or body becomes empty, so the message can still be built.
		if (subject == null) subject = "";
		if (body == null) body = "";
		// This check runs after address parsing, so a TO string in which every entry was invalid
		// also ends here.
		if (tos == null || tos.size() == 0) {
			System.out.println("no recipients, not sending email: " + subject);
			return;
		}
		try {
			// Each message gets its own session, so a change to the host or port in the system
			// properties takes effect on the next send.
			MimeMessage msg = new MimeMessage(getSession());
			msg.setFrom(new InternetAddress(FROM));
			msg.setRecipients(Message.RecipientType.TO, tos.toArray(new InternetAddress[tos.size()]));
			if (ccs != null && ccs.size() > 0) {
				msg.setRecipients(Message.RecipientType.CC, ccs.toArray(new InternetAddress[ccs.size()]));
			}
			if (bccs != null && bccs.size() > 0) {
				msg.setRecipients(Message.RecipientType.BCC, bccs.toArray(new InternetAddress[bccs.size()]));
			}
			if (replyTos != null && replyTos.size() > 0) {
				msg.setReplyTo(replyTos.toArray(new InternetAddress[replyTos.size()]));
			}
			// The subject is encoded as UTF-8 so that non-ASCII names survive in the header.
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			// Two common priority headers are set together.
			if (highPriority) {
				msg.setHeader("X-Priority", "1");
				msg.setHeader("Importance", "high");
			}

			// Missing files are filtered out before the message shape is chosen. A message whose
			// only attachment is gone is therefore sent as a single part rather than as multipart.
			ArrayList<File> existing = new ArrayList<File>();
			if (files != null) {
				for (File file : files) {
					if (file != null && file.isFile()) {
						existing.add(file);
					} else if (file != null) {
						System.out.println("attachment not found, leaving it out: " + file.getAbsolutePath());
					}
				}
			}

			if (existing.size() == 0) {
				if (html) {
					msg.setContent(body, "text/html; charset=UTF-8");
				} else {
					msg.setText(body, "UTF-8");
				}
			} else {
				// The body part comes first, then one part per file; attachFile takes each part's
				// file name from the file.
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart textPart = new MimeBodyPart();
				if (html) {
					textPart.setContent(body, "text/html; charset=UTF-8");
				} else {
					textPart.setText(body, "UTF-8");
				}
				multipart.addBodyPart(textPart);
				for (File file : existing) {
					MimeBodyPart filePart = new MimeBodyPart();
					filePart.attachFile(file);
					multipart.addBodyPart(filePart);
				}
				msg.setContent(multipart);
			}

			System.out.println("sending email to " + tos + ": " + subject);
			// Transport.send connects, sends and closes, all on the calling thread. Any failure,
			// including a refused recipient, lands in the catch below.
			Transport.send(msg);
		} catch (Exception e) {
			// Failures are printed with their stack trace and swallowed, so callers cannot tell
			// whether the mail went out.
			System.out.println("couldn't send email to " + tos + ": " + subject);
			e.printStackTrace();
		}
	}

	/**
	 * A new session on the system properties, with localhost:25 when host or port is unset. The
	 * timeouts keep a dead server from holding the caller forever, and sendpartial lets the valid
	 * recipients get the message when the server refuses one of them.
	 */
	private static Session getSession() {
		// The system properties are wrapped as defaults, so setProperty here never changes them
		// while getProperty still reads them.
		Properties props = new Properties(System.getProperties());
		if (props.getProperty("mail.smtp.host") == null) {
			props.setProperty("mail.smtp.host", "localhost");
		}
		if (props.getProperty("mail.smtp.port") == null) {
			props.setProperty("mail.smtp.port", "25");
		}
		// 60000 ms gives one minute to connect and one minute for each read.
		if (props.getProperty("mail.smtp.connectiontimeout") == null) {
			props.setProperty("mail.smtp.connectiontimeout", "60000");
		}
		if (props.getProperty("mail.smtp.timeout") == null) {
			props.setProperty("mail.smtp.timeout", "60000");
		}
		// With sendpartial, JavaMail delivers to the accepted addresses and reports the refused
		// ones in a SendFailedException.
		if (props.getProperty("mail.smtp.sendpartial") == null) {
			props.setProperty("mail.smtp.sendpartial", "true");
		}
		return Session.getInstance(props);
	}

	/**
	 * Line breaks become <br> tags, so text built with "\n" keeps its lines in an HTML body.
	 */
	private static String toHTML(String body) {
		if (body == null) return "";
		// CRLF is folded to LF first, so text with Windows line endings gets no stray carriage
		// return before each <br>. For example "a\r\nb" becomes "a<br>\nb".
		return body.replace("\r\n", "\n").replace("\n", "<br>\n");
	}

	/**
	 * The address for a text: an address with "@" is used as it is; "cell/provider" becomes the
	 * cell's digits at the provider's SMS gateway. A provider that holds a "." is taken as the
	 * gateway domain itself. Returns null when the number or provider is missing or unknown.
	 */
	private static String getTextAddress(String recipient) {
		if (recipient == null) return null;
		recipient = recipient.trim();
		// Anything containing "@" is taken as a full address, and no provider lookup happens.
		if (recipient.contains("@")) return recipient;
		// lastIndexOf is used, so only the text after the final slash is the provider. Any earlier
		// slashes fall into the number, where they are stripped as non-digits.
		int slash = recipient.lastIndexOf("/");
		if (slash < 0) return null;
		// Every non-digit is dropped, so dashes, spaces, brackets and a leading "+" all disappear.
		String cell = recipient.substring(0, slash).replaceAll("[^0-9]", "");
		String provider = recipient.substring(slash + 1).trim();
		// A leading US country code is dropped; the gateways take ten digits.
		if (cell.length() == 11 && cell.startsWith("1")) cell = cell.substring(1);
		if (cell.length() == 0 || provider.length() == 0) return null;
		// A provider containing a dot skips the table and is used as the gateway domain directly.
		if (provider.contains(".")) return cell + "@" + provider;
		// Case and punctuation are dropped, so different spellings of one provider reach the same
		// key.
		String key = provider.toLowerCase().replaceAll("[^a-z0-9]", "");
		String gateway = smsGateways.get(key);
		if (gateway == null) {
			// A prefix match is the fallback, so a provider written with extra words, such as
			// "Verizon Wireless", which normalises to "verizonwireless", still finds the "verizon"
			// key.
			for (String name : smsGateways.keySet()) {
				if (key.startsWith(name)) {
					gateway = smsGateways.get(name);
					break;
				}
			}
		}
		if (gateway == null) return null;
		return cell + "@" + gateway;
	}

	private static ArrayList<InternetAddress> splitAddresses(String addresses) {
		ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
		if (addresses == null) return list;
		// Splits on both separators, so "a, b; c" gives three entries before each is trimmed and
		// parsed.
		for (String address : addresses.split("[,;]")) {
			address = address.trim();
			if (address.length() == 0) continue;
			try {
				// Strict parsing, set by the true argument, rejects malformed entries with an
				// AddressException instead of accepting them loosely.
				InternetAddress internetAddress = new InternetAddress(address, true);
				// InternetAddress equality ignores case, so an address typed twice in different
				// case is kept once.
				if (!list.contains(internetAddress)) {
					list.add(internetAddress);
				}
			} catch (AddressException e) {
				System.out.println("skipping bad email address: " + address);
			}
		}
		return list;
	}

	private static ArrayList<InternetAddress> splitAddresses(String[] addresses) {
		ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
		if (addresses == null) return list;
		for (String address : addresses) {
			// Each element may itself be a separated list. Duplicates are removed across all
			// elements, keeping the order in which they were first seen.
			for (InternetAddress internetAddress : splitAddresses(address)) {
				if (!list.contains(internetAddress)) {
					list.add(internetAddress);
				}
			}
		}
		return list;
	}

	private static ArrayList<InternetAddress> splitAddresses(ArrayList<String> addresses) {
		if (addresses == null) return new ArrayList<InternetAddress>();
		return splitAddresses(addresses.toArray(new String[addresses.size()]));
	}

	/**
	 * The email addresses of the accounts, leaving out null accounts and accounts without one.
	 */
	private static ArrayList<InternetAddress> getEmails(ArrayList<Account> accounts) {
		ArrayList<String> emails = new ArrayList<String>();
		if (accounts != null) {
			for (Account account : accounts) {
				// The emails are gathered as strings and parsed together, so an account email
				// holding several addresses is split like any other recipient string.
				if (account != null && account.getEmail() != null) {
					emails.add(account.getEmail());
				}
			}
		}
		return splitAddresses(emails);
	}

	private static ArrayList<File> toList(File file) {
		ArrayList<File> list = new ArrayList<File>();
		// Null becomes an empty list, so send always has a list to walk.
		if (file != null) list.add(file);
		return list;
	}

	private static ArrayList<File> toList(File[] files) {
		ArrayList<File> list = new ArrayList<File>();
		if (files != null) {
			for (File file : files) {
				// Null entries are dropped here; files missing from disk are removed later, in
				// send.
				if (file != null) list.add(file);
			}
		}
		return list;
	}
}
