/*
 * Builds the authentication request for a UC10 user: the setters check the user ID and both
 * passwords as they are stored, and doWrite then writes a header with instance, the user ID and
 * the ciphered current and new passwords in fixed-width fields. The setters must be called before
 * doWrite, which reads the stored fields. Every failure inside doWrite is rethrown as a
 * RuntimeException, so callers see no checked exception from ciphering.
 */
package com.quatetro.dispatcher.message;

import com.quatetro.io.PasswordUtils;
import com.quatetro.io.StringTooLongException;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class HRMsgAuthentifyUc10User extends HRMessage {				
  private String userId;
  private String password;
  private String newPassword;

  protected HRResult doCreateResult() { 
    return new HRResultAuthentifyUc10User(); 
  }
  
  public void doWrite() throws IOException {
    addHeaderWithInstance(MessageDescription.S_AUTHENTIFY_UC10_USER.getCode());
    // The user ID goes in a field of width 8. setUserId already limits it to 8 characters.
    addString(userId, 8);

    String cipheredPassword = null;
    try {
      // The password is ciphered before writing, and the ciphered text must fit the 30-wide field
      // below. A too-long result is reported without its original cause, while other write
      // failures keep theirs.
      cipheredPassword = PasswordUtils.cipher(password);      
    } catch(Exception ex) { 
      throw new RuntimeException("Error when ciphering password", ex); 
    }
    try {
      addString(cipheredPassword, 30);
    } catch(StringTooLongException ex) { 
      throw new RuntimeException("Ciphered password too long");
    } catch(Exception ex) {
      throw new RuntimeException("Error when writing ciphered password", ex);
    }      

		String cipheredNewPassword = null;   
    try {
      // The new password gets the same treatment as the current one and is written after it.
      cipheredNewPassword = PasswordUtils.cipher(newPassword);      
    } catch(Exception ex) { 
      throw new RuntimeException("Error when ciphering new password", ex); 
    }
    try {
      addString(cipheredNewPassword, 30);
    } catch(StringTooLongException ex) { 
      throw new RuntimeException("New ciphered password too long");
    } catch(Exception ex) {
      throw new RuntimeException("Error when writing new ciphered password", ex);
    }
  }

  public String getMessageCode() { 
    return MessageDescription.S_AUTHENTIFY_UC10_USER.getCode(); 
  }
  
  public void setNewPassword(String newPassword) {
    // A null new password passes the check and is stored as null.
    checkPassword(newPassword);
  
    this.newPassword = newPassword;
  }

  public void setPassword(String password) {
    checkPassword(password);

    this.password = password;
  }
	
	/**
	 * Null is accepted here. A non-null password must be non-blank, use only the listed characters
	 * and be at most 30 characters long. Each failed condition throws IllegalArgumentException
	 * from Validate.isTrue.
	 */
	private void checkPassword(String password) {
    if (password != null) {
      Validate.isTrue(!StringUtils.isBlank(password), "The given password <****> is blank");
      Validate.isTrue(PasswordUtils.isValidPassword(password), "The given password <****> contains at least an invalid character. Valid characters are [ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-+;/'!(,)><=$_]");
  		Validate.isTrue(password.length() <= 30, "The given password <****> is too long (30 chars max)");
    }
	}
	
	public void setUserId(String userId) {
    // A null ID counts as blank, so it fails here before length() is reached. The ID is shown in
    // the message, unlike the masked password.
    Validate.isTrue(!StringUtils.isBlank(userId), "The given user ID <" + userId + "> is blank");
		Validate.isTrue(userId.length() <= 8, "The given user ID <" + userId + "> is too long (8 chars max)");

		this.userId = userId;
	}
}
