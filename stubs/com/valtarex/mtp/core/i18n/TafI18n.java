package com.valtarex.mtp.core.i18n;

import java.text.MessageFormat;

/**
 * Stand-in for the host platform's translations, with none loaded: the default message, formatted with the args.
 */
public class TafI18n
{
  public String getString(String key, Object[] args, String defaultMessage)
  {
    return args == null || args.length == 0 ? defaultMessage : MessageFormat.format(defaultMessage, args);
  }
}
