/*
 * Turns command-line arguments into a request type, a key, a federal ID, a date and a
 * configuration file name. A single argument that does not start with "-c:" is taken as the
 * configuration file. Otherwise each argument is either a "-x:value" option or a positional value
 * picked by its index. The date defaults to now and the file to license-server.xml.
 */
package com.welmeren.license.util;

import com.welmeren.license.message.MessageToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ParamParse{

	private int type;
	private Date date;
	private String federalId;
	private String keyStr;
	private String confFile;

	public ParamParse(String[] params) throws ParseException{
		this.date = new Date();
		this.confFile = "license-server.xml";
		if(params.length == 1 && !params[0].startsWith("-c:")){
			confFile = params[0];
		}else{
			for (int count = 0; count < params.length; count++) {
				final String param = params[count].trim();
				// Splitting at the first colon only lets values contain colons. An argument with
				// no colon is placed by its absolute index, so in "-t:STARTKEY KEY" the word KEY
				// has index 1 and becomes keyStr.
				final String[] tk = param.split(":", 2);
				if(tk.length == 1){
					switch (count) {
						case 0:
							setType(tk[0]);
						break;
						case 1:
							this.keyStr = tk[0];
						break;
						case 2:
							this.federalId = tk[0];
						break;
						default:
							// A fourth positional argument throws ParseException with offset 0.
							throw new ParseException("Unparseable! too many args: "+tk[0], 0);
					}
				}else{
				// Unknown option names are ignored, and a repeated option overwrites the earlier
				// value.
				if(tk[0].equals("-t")){
						setType(tk[1]);
					}
					if(tk[0].equals("-f")){
						this.federalId = tk[1];
					}
					if(tk[0].equals("-c")){
						this.confFile = tk[1];
					}
					if(tk[0].equals("-k")){
						this.keyStr = tk[1];
					}
					if(tk[0].equals("-d")){
						setDate(tk[1]);
					}
				}
			}
		}
	}

	/**
	 * The emergency and start-key tokens map to 20 and 10. Any other text leaves type unchanged,
	 * which is 0 by default.
	 */
	private void setType(String type){
		if(type.equals(MessageToken.OPERATION_EMERGENCIAL.getToken())){
			this.type = 20;
		}else if(type.equals(MessageToken.OPERATION_STARTKEY.getToken())){
			this.type = 10;
		}
	}

	/**
	 * The default-locale DateFormat is cast to SimpleDateFormat and given the pattern yyyyMMdd, so
	 * the value must be an eight-digit year-month-day string.
	 */
	private void setDate(String dateStr) throws ParseException {
		final DateFormat f = DateFormat.getDateInstance();
		final SimpleDateFormat sdf = (SimpleDateFormat)f;
		sdf.applyPattern("yyyyMMdd");
		this.date = f.parse(dateStr);
	}


	public int getType(){
		return type;
	}

	public Date getDate(){
		return date;
	}

	public String getFederalId(){
		return federalId;
	}

	public String getKeyStr(){
		return keyStr;
	}

	/**
	 * The double space in the second list produces an empty fourth argument. That argument throws
	 * ParseException, so the third list is never parsed and the message and stack trace are
	 * printed.
	 */
	public static void main(String[] args) {
		try {
			String[] params;
			params = "-t:STARTKEY -k:XXXXXXXXXXXX -f:00000000000000 -d:20100531".split(" ");
			ParamParse pp = new ParamParse(params);
			params = "STARTKEY XXXXXXXXXXXX 00000000000000  d".split(" ");
			pp = new ParamParse(params);
			params = "-t:STARTKEY -k:XXXXXXXXXXXX -f:00000000000000 -d:20100531".split(" ");
			pp = new ParamParse(params);
		} catch (final ParseException pex) {
			System.out.println(pex.getMessage());
			pex.printStackTrace();
		}

	}

	public String getConfFile() {
		return confFile;
	}

}
