/*
 * Stand-in for the outside sync library (com.baidu.bsfs): the store refused the account (no
 * signed-in user or token, or the remote service answered 401/403). Unchecked.
 */
package com.baidu.bsfs;

public class AuthFailException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthFailException(String message) {
        super(message);
    }
}
