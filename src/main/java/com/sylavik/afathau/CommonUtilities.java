/*
 * Holds server addresses, the user key and the notification title string as package-level
 * constants.
 */
package com.sylavik.afathau;

public final class CommonUtilities {

    // server registration URL
	static final String SERVER_URL = "http://www.app-server.example/app_escoles/register.php";


    // constants
	static final String XML_URL	= "http://www.app-server.example/app_escoles/xml_notificacions.php";
	
	/**
	 * The same usu_pk value that the activities' URL constants carry in their query strings.
	 */
	static final String USU_PK 	= "748";
	
	static final String TITOL_NOTIFICACIONS	= "Example School";

	static final String XML_AGENDA_URL  = "http://www.app-server.example/app_centre/xml_agenda.php";
	static final String RESPOSTA_URL  = "http://www.app-server.example/app_escoles/resposta.php";
	static final String LLEGIT_URL  = "http://www.app-server.example/app_escoles/llegit.php";

	static final String XML_ENVIATS = "http://www.app-server.example/app_centre/xml_enviats.php";
	}
