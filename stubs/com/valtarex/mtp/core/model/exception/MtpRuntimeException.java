package com.valtarex.mtp.core.model.exception;

import org.springframework.http.HttpStatus;

/**
 * Stand-in for the host platform's error: its message is the error code.
 */
public class MtpRuntimeException extends RuntimeException
{
  public MtpRuntimeException(Throwable cause, HttpStatus status, String errorCode, Object[] args)
  {
    super(errorCode, cause);
  }
}
