/*
 * Checks two kinds of license keys using only string arithmetic. An eight-character emergency key
 * is matched against a database date, and a start key of at least 31 characters is matched against
 * a federal ID, returning the days left or a negative code. The helpers work together: MyCheckSum
 * makes a weighted character checksum, ToBaseX and BaseXTo convert between numbers or text and
 * digit strings over the class's own alphabets, and MyXor combines a decoded key with the federal
 * ID.
 */
package com.welmeren.license.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KeyValidation{

    /**
     * A digit's value is its index in these strings, so ToBaseX and BaseXTo only agree with each
     * other.
     */
    private static final String BASE16 = "DE4239A5671BC80F";
    private static final String BASE36 = "AB56789DENC012QRSTUVXYFGHIJK34OPLMWZ";
    static final long ONE_HOUR = 60 * 60 * 1000L;
	/**
	 * Adds each character code multiplied by a weight from aEnum, moving one weight forward per
	 * character, then takes the remainder by nMax. Callers pass strings of at most eleven
	 * characters. Example: "AB" gives 65*23 + 66*2 = 1627, and 1627 % 46656 = 1627.
	 */
	private static int MyCheckSum(String cString, int nMax) {
		int nA = 0;
		int nX = 0;
		int nY = 0;
		final int[] aEnum = {23,2,5,3,7,6,9,8,32,8,7,4,9,1,0,5,3,2,43,2};

		for (nA = 0; nA < cString.length(); nA++) {
			nX += (int )(((char) cString.substring(nA,nA+1).toCharArray()[0]) * aEnum[nY]);
			if(++nY > 20){
				nY = 1;
			}
		}

		nX %= nMax;
		return nX;
	}

	/**
	 * XORs each character with the key character at the same position. In VldStartPsw the string
	 * has 14 characters and the key 8, so Replicate(key, 0) returns the key unchanged and its
	 * first 6 characters are appended, giving a 14-character key.
	 */
	private static String MyXor(String cString, String cChave) {
		int nX = 0;
		String  cXor = "";

		if (cChave.length() > cString.length()) {
			cChave = cChave.substring(1,cString.length());
		}
		else if (cString.length() > cChave.length()) {
			nX = cChave.length() / cString.length();
			cChave = Replicate(cChave,nX);
			nX = cString.length() - cChave.length();
			cChave = cChave + cChave.substring(0,nX+0);
		}

		for (nX = 0; nX < cString.length(); nX++) {
			cXor += (char) (((char) cString.substring(nX,nX+1).toCharArray()[0]) ^ ((char) cChave.substring(nX,nX+1).toCharArray()[0]));
		}
		return cXor;
	}

	/**
	 * Returns s repeated i times, except that 0 returns s once rather than an empty string.
	 */
	private static String Replicate(String s, int i){
        String r ="";
        if(i == 0)
            return s;
        else
        {
            for(int j = 0; j < i; j++)
                r = r + s;

            return r;
        }
    }

    /**
     * For an Integer, it takes the remainder by nBase as the next digit from the right and then
     * left-pads with the alphabet's first character up to nDigitos. Example: 1627 in base 36 gives
     * digit indices 1, 9, 7. For a String, each character code becomes two digits.
     */
    private static String ToBaseX (final Object xValor,final  int nBase,final  int nDigitos)
    {
        String cRetorno = "";
        int nMax = 0;
        int nX = 0;
        int nValor = 0;
        int nResto = 0;
        int nInteiro;
        String cBase = "";

        if(xValor == null)
        {
            return "";
        }

        if (nBase == 16){
            cBase = BASE16;
        }else if (nBase == 36){
            cBase = BASE36;
        }else{
            cBase = "01";
        }

        if (xValor.getClass().getName().equals("java.lang.String"))
        {
            nMax = xValor.toString().length();

            for (nX = 0; nX < nMax; nX++){
                cRetorno = cRetorno +ToBaseX(Integer.valueOf( xValor.toString().substring(nX,nX+1).charAt(0)),nBase,2);
			}

    }
    else{

        nValor =(Integer) xValor;

       while(nValor > 0){

            nResto = nValor % nBase;
            nInteiro = nValor / nBase;
            cRetorno = cBase.substring(nResto,nResto+1) + cRetorno;
            nValor = nInteiro;
        }

        if(nDigitos > 0){

            while(cRetorno.length() < nDigitos){
                cRetorno = cBase.substring(0,1) + cRetorno;
            }
        }

    }
        return cRetorno;
    }

    /**
     * With lString false, it reads digits from the right, adding index * nBase^position, and
     * returns the total as decimal text. With lString true, it turns each pair of digits into one
     * character, undoing ToBaseX's String branch. Example: a hex pair with indices 4 and 1 gives
     * 4*16+1 = 65.
     */
    private static String BaseXTo(String xValor, int nBase, boolean lString) {
		int nMax = 0;
		int nX = 0;
		int nY = 0;
		int nFator = 0;
		int nRetorno = 0;
		String xRetorno = "";
		String cBase = "";
		String cChar = "";

		if (nBase == 16) {
			cBase = BASE16;
		} else if (nBase == 36) {
			cBase = BASE36;
		} else {
			cBase = "01";
		}

		nMax = xValor.length();

		if(!lString){
			for (nX = nMax-1; nX >=0; nX--) {

				cChar = xValor.substring(nX, nX + 1);

				nY = cBase.indexOf(cChar);

				if (nY != 0) {
					nRetorno +=(nY * Math.pow(nBase, nFator));
				}

				nFator++;
			}

			xRetorno = Integer.toString(nRetorno);

		}else{
			 for (nX = 0; nX < nMax; nX=nX+2) {
				cChar = xValor.substring(nX,nX+2);
				xRetorno += (char)Integer.parseInt(BaseXTo(cChar,nBase,false).trim());
				}
		}

	return xRetorno;
    }
     /**
     * Validates an emergency key against the database date.
     * @param cAutoriz
     * @param dDataBD
     * @return true when the key is valid
     */
    public static boolean VldEmergencialPsw(String cAutoriz, String dDataBD)
    {
        int nPart1 = 0;
        int nPart2 = 0;

        int nAux = 0;

        long nDias = 0;

        if(cAutoriz == null || cAutoriz.length() != 8)
        {
            return false;
        } else {
            // reorder the characters of the key before splitting it
            cAutoriz = ( cAutoriz.substring(0, 1) + cAutoriz.substring(7, 8) + cAutoriz.substring(4, 5) + cAutoriz.substring(2, 3)
                    + cAutoriz.substring(5, 6) + cAutoriz.substring(6, 7) + cAutoriz.substring(1, 2) + cAutoriz.substring(3, 4) );

            // After the reordering, the first five characters are a day count and the last three a
            // check number. Any character that parseInt rejects makes the key invalid.
            try	{
                nPart1  = Integer.parseInt(cAutoriz.substring(0, 5));
                nPart2 = Integer.parseInt((cAutoriz.substring(5, 8)));
            } catch (final NumberFormatException e) {
                return false;
            }

            // The day count is added to a fixed base date. SimpleDateFormat resolves its two-digit
            // year relative to the current date.
            final DateFormat df2 = new SimpleDateFormat("ddMMyy");
            Date date = new Date();
            try	{
                date = df2.parse("010150");
            } catch (final ParseException e) {
                System.out.println("ERROR:" + e.getMessage());
            }
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, nPart1);

            final DateFormat df = new SimpleDateFormat("dd/MM/yy");
            final DateFormat df3 = new SimpleDateFormat("dd-MM-yy");
            Date dDatabase = new Date();

            // The database date is tried as dd/MM/yy and then as dd-MM-yy. If both fail, dDatabase
            // keeps the current time set in the catch.
            try {

                dDatabase = df.parse(dDataBD);
			} catch (final ParseException e) {
				dDatabase = new Date();
				try {

					dDatabase = df3.parse(dDataBD);
				} catch (final ParseException e3) {
					System.out.println("ERROR:" + e3.getMessage());
				}
			}
			final Calendar database = Calendar.getInstance();
			database.setTime(dDatabase);

			// This is the difference in whole days, truncated toward zero; 86400000 ms is one day.
			nDias = (calendar.getTime().getTime() - database.getTime().getTime()) / 86400000L;

			final Calendar today = Calendar.getInstance();
			// The key passes only if nDias is 0 or -1, the database date is before now, and nPart2
			// equals (5*nPart1 % 867) + (5*nPart1 % 134). Example: nPart1 = 100 gives 500 + 98, so
			// nPart2 must be 598.
			if( Math.abs(nDias) <= 1 ){
                if(nDias <= 0 && (database.compareTo(today) < 0)){

                    nAux = Math.round(nPart1 * 5);
                    nAux = Math.round((nAux%867)+(nAux%134));

                    if(nPart2 == nAux)
                    	return true;
                }
			}
		}
		return false;
	}


    /**
     * Validates a start key. Returns the remaining days, or a negative error code.
     * @return  long nDias.
     */
    public static long VldStartPsw(String cStartPsw,String cFederalID,String cDataBD)
    {
        long nDias = 0;
        String cPswPart1 = "";
        String cPswPart2 = "";
        String cPswPart3 = "";
        String cPswPart4 = "";
        String cAuxFedId = "";
        String cAux = "";

        // The return codes are: -10 for a short key, -15 for a short federal ID, -2 for a federal
        // ID checksum mismatch, -3 for an inner checksum mismatch, -4 for an embedded ID mismatch,
        // and -5 for an expired key. Otherwise the result is the days left plus one.
        if(cStartPsw == null || cStartPsw.length() < 31)
        {
            return -10;
        }
        else if(cFederalID == null || cFederalID.length() < 8)
        {
            return -15;
        }
        else
        {
            cPswPart4 = cStartPsw.substring(28,31);
            cAuxFedId = cFederalID.substring(0,8);

            // Characters 28 to 30 must be the three-digit base-36 checksum of the federal ID's
            // first eight characters. 46656 is 36^3, so the remainder always fits in three digits.
            if(cPswPart4.compareTo(ToBaseX(MyCheckSum(cAuxFedId,46656),36,3)) != 0)
            {
                nDias = -2;
            }

            if(nDias == 0)
            {
                cAux = cStartPsw.substring(0,28);

                // The 28 hex characters decode to 14 characters. After the XOR with the ID prefix,
                // these split into a 3-character day count, an 8-character copy of the ID, and a
                // 3-character checksum of the first 11.
                cAux = BaseXTo(cAux,16,true);
                cAux = MyXor(cAux,cAuxFedId);

                cPswPart1 = cAux.substring(0,3);
                cPswPart2 = cAux.substring(3,11);
                cPswPart3 = cAux.substring(11,14);

                if(cPswPart3.compareTo(ToBaseX(MyCheckSum(cPswPart1+cPswPart2,46656),36,3)) == 0)
                {
                    if(cPswPart2.compareTo(cAuxFedId) != 0)
                    {
                        nDias = -4;
                    }
                }else{
                    nDias = -3;
                }

                if(nDias == 0){
                    nDias = Integer.parseInt(BaseXTo(cPswPart1,36,false));

					final DateFormat df = new SimpleDateFormat("dd/MM/yy");
					Date date = new Date();
					try {

						date = df.parse("01/01/08");
					} catch (final ParseException e) {
						System.out.println("ERROR:" + e.getMessage());
					}
					final Calendar calendar = Calendar.getInstance();
					final Calendar today = Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.DAY_OF_MONTH, (int )nDias);

					// The expiry date falls at midnight and the division truncates. Later on the
					// expiry day, the small negative difference becomes 0 and the method returns
					// 1. A full day past gives -1, which becomes -5.
					nDias = (calendar.getTime().getTime() - today.getTime().getTime()) / (1000 * 60 * 60 * 24);

					if(nDias < 0){
						nDias = -5;
					}else{
						nDias +=1;
					}
				}
            }
        }
        return nDias;
    }
}
