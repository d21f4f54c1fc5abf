/*
 * Login window that shows the logo from the database directory above a LoginForm and hands
 * submitted credentials to the Driver. The constructor builds the components, stores the ontology,
 * then prints every account found in it to standard output. On success the window navigates to the
 * application URL; on failure it shows a warning and re-enables the form.
 */
package ui;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.FileResource;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.Collection;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.Account;

public class LoginWindow extends Window {

	private NHOntologyClientInterface ont ;

	public LoginWindow(NHOntologyClientInterface initOnt) {
		super("NH AdvoKit Login");
		// init runs before ont is assigned, so init must not use the ontology.
		init();
		ont = initOnt ;
		{ 
			System.out.println("accounts:");
			Collection<Resource> accountIds = ont.getAll("Account");
			for ( Resource accountResource: accountIds) {
				Account account = ont.getAccount(accountResource);
				System.out.println(account);
			}
		}
	}

	String login = "";

	public void init() {
		FileResource logoFileResource = new FileResource(new File( Driver.dbDirectory + "/" + Driver.logoFileName), Driver.getInstance() );
		System.out.println("logo at:" + logoFileResource.getSourceFile().getAbsolutePath() + "\t" + logoFileResource.getSourceFile().exists());
		Embedded logo = new Embedded(null, logoFileResource);

		addComponent(logo);

		final LoginForm loginForm = new LoginForm();
		loginForm.setUsernameCaption("Login:");
		loginForm.setWidth("350px");


		loginForm.setImmediate(true);

		loginForm.addListener(new LoginForm.LoginListener() {

			public void onLogin(LoginForm.LoginEvent event) {
				try {
					// Disabling the form blocks a second submission while authentication runs.
					loginForm.setEnabled(false);
					Driver.getInstance().authenticate(event.getLoginParameter("username"), event.getLoginParameter("password"));
					open(new ExternalResource(Driver.getInstance().getURL()));
				} catch (Exception e) {
					e.printStackTrace();
					// Messages mentioning a locked account are shown as they are; every other
					// failure shows the same generic text.
					if ( e.getMessage().contains("locked") )
						showNotification(e.getMessage(), Notification.TYPE_WARNING_MESSAGE);
					else
						showNotification("Incorrect Login Information", Notification.TYPE_WARNING_MESSAGE);
					loginForm.setEnabled(true);
				}

			}
		});

		addComponent(loginForm);

		addListener( 
			new CloseListener() {
				public void windowClose(CloseEvent e) {
				}
			}
		);
		setWidth("500px");
	}

}
