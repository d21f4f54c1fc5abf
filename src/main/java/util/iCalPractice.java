/*
 * Builds a one-event iCalendar and writes it to test.ics under Driver.dbDirectory/reports/ical.
 * The event starts now, lasts 30 minutes and is named "test". It carries a display alarm, the New
 * York time zone id, a generated uid and two out-of-office busy properties. The calendar header
 * properties are set first and the event is assembled next. The output file is then created if
 * needed, passed through Reports.setFilePermissions and written with CalendarOutputter.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import main.Driver;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyFactoryRegistry;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.BusyType;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.UidGenerator;

import ui.Reports;

public class iCalPractice
{

	public static void main(String[] args)
	{
		TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
		TimeZone timezone = registry.getTimeZone("America/New_York");
		VTimeZone tz = timezone.getVTimeZone();
		Calendar icsCalendar = new Calendar();
		icsCalendar.getProperties().add(CalScale.GREGORIAN);
		icsCalendar.getProperties().add(new ProdId("-//Ben Fortuna//iCal4j 1.0//EN"));
		icsCalendar.getProperties().add(Version.VERSION_2_0);

		String path = Driver.dbDirectory + "/reports/ical";
		String name = "";
		File file = null;

		String eventName = "test";

		java.util.Calendar time = java.util.Calendar.getInstance();

		DateTime start = new DateTime(time.getTime());
		// Mutates the same Calendar, so end is start plus 30 minutes.
		time.add(java.util.Calendar.MINUTE, 30);
		DateTime end = new DateTime(time.getTime());

		VEvent meeting = new VEvent(start, end, eventName);
		// Dur arguments are days, hours, minutes and seconds, so this fires 30 minutes before the
		// event start.
		VAlarm reminder = new VAlarm(new Dur(0, 0, -30, 0));
		reminder.getProperties().add(Action.DISPLAY);
		reminder.getProperties().add(new Description(eventName));
		meeting.getAlarms().add(reminder);

		meeting.getProperties().add(tz.getTimeZoneId());

		meeting.getProperties().add(new Description(eventName));

		try
		{
			System.out.println("get id");

			// UidGenerator can throw SocketException; if it does, the trace is printed and the
			// event is written without a UID.
			UidGenerator ug = new UidGenerator("uidGen");
			Uid uid = ug.generateUid();
			meeting.getProperties().add(uid);

			System.out.println("got id");
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}

		icsCalendar.getComponents().add(meeting);
		BusyType busy = new BusyType();
		busy.setValue("OOF");

		meeting.getProperties().add(busy);
		// X-MICROSOFT-CDO-BUSYSTATUS: OOF
		
		PropertyFactoryImpl reg = PropertyFactoryRegistry.getInstance();
		// Creates a nonstandard X- property by name through the registry; setValue declares
		// checked exceptions, hence the try block.
		Property prop = reg.createProperty("X-MICROSOFT-CDO-BUSYSTATUS");
		
		try
		{
			prop.setValue("OOF");
			meeting.getProperties().add(prop);

		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		// The name never changes, so an existing test.ics is reused and overwritten. If
		// creation fails, the error is printed and the loop stops.
		while (file == null || !file.exists())
		{
			name = eventName;
			file = new File(path + File.separatorChar + name + ".ics");

			try
			{
				// Creates reports/ical if missing; createNewFile returns false when the file
				// already exists, and the loop still ends because exists() is then true.
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
		try
		{
			CalendarOutputter outputter = new CalendarOutputter();
			// Later steps use whichever File Reports.setFilePermissions returns.
			file = Reports.setFilePermissions(file);
			// Opening the stream truncates any earlier contents before the calendar is written.
			FileOutputStream fout = new FileOutputStream(file);

			if (icsCalendar.getComponents().size() > 0)
				outputter.output(icsCalendar, fout);
			else
				System.out.println("No events to export.");

			System.out.println(file.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
