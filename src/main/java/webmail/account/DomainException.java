/*
 * Checked exception with a message for failed folder and domain operations.
 */
package webmail.account;

/**
 * 域帐户管理相关的异常类
 */
public class DomainException extends Exception {

  public DomainException(String message){
    super(message);
  }
}
