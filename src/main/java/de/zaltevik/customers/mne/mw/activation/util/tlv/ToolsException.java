/*
 * Checked exception raised when TLV data cannot be parsed.
 */
package de.zaltevik.customers.mne.mw.activation.util.tlv;

public class ToolsException extends java.lang.Exception {
  static final long serialVersionUID=0;
  public ToolsException(String message){super(message);}
}
