// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.io.Serializable;

/**
 * Base of the public, private and secret keys.
 */
public abstract class JSAFE_Key implements Serializable {
}
