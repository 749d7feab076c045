/*
 * Receives the outcome of a LoginToken update started while updating the mask, and logs it through
 * the object returned by TokenMaskManager.access$42800 for the captured manager. onError and
 * onSuccess cast the untyped result and pass it to handleUpdateError or handleUpdateSuccess. Every
 * method sends any Throwable to ExceptionProcessor.processException, and calls it once more if
 * that call itself throws.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;
import com.mobile.auth.gatewayauth.manager.base.ErrorResult;

class TokenMaskManager$9 implements RequestCallback {
   final TokenMaskManager manager;

   TokenMaskManager$9(TokenMaskManager manager) {
      this.manager = manager;
   }

   public void handleUpdateError(ErrorResult errorResult) {
      try {
         // A null result is logged with an empty string as the detail rather than calling toString
         // on null.
         TokenMaskManager.access$42800(this.manager).e("Update LoginToken failed when update mask!", errorResult == null ? "" : errorResult.toString());
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }

   public void handleUpdateSuccess(String s) {
      try {
         TokenMaskManager.access$42800(this.manager).info("Update LoginToken success when update mask!");
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }

   @Override
   public void onError(Object e) {
      try {
         // If the argument is not an ErrorResult, the cast throws and control goes to the catch
         // below. A null argument passes the cast and reaches the empty-detail branch.
         this.handleUpdateError((ErrorResult)e);
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }

   @Override
   public void onSuccess(Object e) {
      try {
         // The cast string is passed on, but the success log message does not include it.
         this.handleUpdateSuccess((String)e);
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }
}
