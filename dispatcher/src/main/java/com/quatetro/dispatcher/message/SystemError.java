/*
 * Holds the fields of a system error reported by the server, each a free-form string that starts
 * out empty. getDescription renders all of them into one line, and that line becomes the exception
 * message of SystemErrorException.
 */
package com.quatetro.dispatcher.message;

public class SystemError {

	/**
	 * Every field defaults to "", so getDescription prints empty quotes rather than "null" for any
	 * field that was never set.
	 */
	private String errorType = "";
	private String orderType = "";
	private String program = "";
	private String function = "";
	private String subFunction = "";
	private String errorZone1 = "";
	private String errorZone2 = "";
	private String errorZone3 = "";
	private String errorZone4 = "";
	private String errorZone5 = "";
	private String message ="";
	

	public SystemError()
	{
	}


	public String getErrorType() {
		return errorType;
	}


	/**
	 * The setters accept null, which getDescription then prints as the text null inside the
	 * quotes.
	 */
	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}


	public String getErrorZone1() {
		return errorZone1;
	}


	public void setErrorZone1(String errorZone1) {
		this.errorZone1 = errorZone1;
	}


	public String getErrorZone2() {
		return errorZone2;
	}


	public void setErrorZone2(String errorZone2) {
		this.errorZone2 = errorZone2;
	}


	public String getErrorZone3() {
		return errorZone3;
	}


	public void setErrorZone3(String errorZone3) {
		this.errorZone3 = errorZone3;
	}


	public String getErrorZone4() {
		return errorZone4;
	}


	public void setErrorZone4(String errorZone4) {
		this.errorZone4 = errorZone4;
	}


	public String getErrorZone5() {
		return errorZone5;
	}


	public void setErrorZone5(String errorZone5) {
		this.errorZone5 = errorZone5;
	}


	public String getFunction() {
		return function;
	}


	public void setFunction(String function) {
		this.function = function;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public String getOrderType() {
		return orderType;
	}


	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}


	public String getProgram() {
		return program;
	}


	public void setProgram(String program) {
		this.program = program;
	}


	public String getSubFunction() {
		return subFunction;
	}


	public void setSubFunction(String subFunction) {
		this.subFunction = subFunction;
	}

	/**
	 * The fields are listed in a fixed order, each tagged with its short code and wrapped in
	 * single quotes. With every field left at its default, the result is "SYSTEM ERROR, TYERRE='',
	 * TYORDR='', CDPROG='', CDFONC='', CDSFTC='', ZOERR1='', ZOERR2='', ZOERR3='', ZOERR4='',
	 * ZOERR5='', MSG=''".
	 */
	public String getDescription()
	{
		return new StringBuffer(128).
			append("SYSTEM ERROR").
			append(", TYERRE='"+errorType).
			append("', TYORDR='"+orderType).
			append("', CDPROG='"+program).
			append("', CDFONC='"+function).
			append("', CDSFTC='"+subFunction).
			append("', ZOERR1='"+errorZone1).
			append("', ZOERR2='"+errorZone2).
			append("', ZOERR3='"+errorZone3).
			append("', ZOERR4='"+errorZone4).
			append("', ZOERR5='"+errorZone5).
			append("', MSG='"+message+"'").toString();
	}
	

}
