/*
 * Stateless static helpers. One pulls a numeric id out of a session string, one maps the JVM's
 * os.name and os.arch properties onto the OS_ constants, and one fixes a federal ID at exactly
 * twenty characters.
 */
package com.welmeren.license.util;

public class LicenseServerUtil {

	public static final int	OS_INVALID = 0;
	public static final int	OS_WINDOWS95 = 1;
	public static final int	OS_WINDOWS98 = 2;
	public static final int	OS_NT40 = 3;
	public static final int	OS_NT50 = 4;
	public static final int	OS_LINUX = 5;
	public static final int	OS_SOLARIS = 6;
	public static final int	OS_HP = 7;
	public static final int	OS_ALPHA = 8;
	public static final int	OS_AIX = 9;
	public static final int	OS_HPIA64 = 10;
	public static final int	OS_AS400 = 11;
	public static final int	OS_S390 = 12;
	public static final int	OS_WIN2KORSUP = 13;
	public static final int	OS_PPC = 14;
	public static final int	OS_WINME = 15;
	public static final int	OS_WINXP = 16;
	public static final int	OS_WINSRV2003 = 17;
	public static final int	OS_WINVISTA = 18;
	public static final int	OS_WINSRV2008 = 19;
	public static final int	OS_WINDOWS7 = 20;

	/**
	 * Keeps the first nine ASCII digits of session in order, skipping all other characters, and
	 * parses them; nine digits always fit in an int. Example: "ab12c345" gives 12345. A session
	 * with no digits leaves threadId empty, so parseInt throws NumberFormatException.
	 */
	public static int getIntSessionId(String session)
	{

		String threadId= "";
		final char[] letras = session.toCharArray();
		int contNumero = 0;
		for (int i = 0; i < letras.length; i++) {
			final char c = letras[i];
			final String s= String.valueOf(c);
			if (contNumero< 9 && s.matches("[0-9]")) {
				threadId+=s;
				contNumero++;
			}
		}
		return Integer.parseInt(threadId);
	}
	
	/**
	 * The checks run in a fixed order and the first substring match wins. For example, any Windows
	 * name containing "7" returns OS_WINDOWS7 before the NT, 2000 and later tests run. A Windows
	 * name that matches none of them falls through to the other checks and ends at OS_INVALID.
	 */
	public static int getOS()
	{
       
       String osname, osarch;
       
       osname = System.getProperty("os.name");
       osarch = System.getProperty("os.arch");
       
       if(osname == null)
           return OS_INVALID;

		// Upper-casing makes every later substring test case-insensitive.
		osname = osname.toUpperCase();

		// Verifica o Sistema operacional.
		if (osname.contains("WINDOWS")) {
			if (osname.contains("95"))
                           return OS_WINDOWS95;
			
           if (osname.contains("98"))
                           return OS_WINDOWS98;
           
           if (osname.contains("7"))
                           return OS_WINDOWS7;
           
           if (osname.contains("ME"))
                           return OS_WINME;
           
           if (osname.contains("XP"))
                           return OS_WINXP;
           
           if (osname.contains("NT"))
                           return OS_NT40;
           
           if (osname.contains("2000"))
                           return OS_NT50;
           
           if (osname.contains("2003"))
                           return OS_WINSRV2003;
           
           if (osname.contains("2008"))
                           return OS_WINSRV2008;
           
           if (osname.contains("VISTA"))
                           return OS_WINVISTA;
       }

       if (osname.contains("HP-UX"))
       {
           // An HP-UX machine whose os.arch contains "64" gets the 64-bit code.
           if (osarch.contains("64"))
               return OS_HPIA64;
           return OS_HP;
       }
       
       if (osname.contains("AIX"))
           return OS_AIX;
       
       if (osname.contains("LINUX"))
           return OS_LINUX;
       
       if (osname.contains("SOLARIS"))
           return OS_SOLARIS;
       
       if (osname.contains("OS/390"))
           return OS_S390;
             
       return OS_INVALID;
	}
	
	/**
	 * Keeps the last 20 characters of a longer ID and left-pads a shorter one with '0'. Example:
	 * "12345" becomes fifteen zeros followed by 12345.
	 */
	public static String limiteFederalId(String federalId){
		if (federalId.length() > 20) {
			 
			 federalId = federalId.substring(federalId.length() - 20); 
		}
		
		while (federalId.length() < 20) {
			 
			 	federalId = "0" + federalId; 
		}
		
		return federalId;
	}
}
