/*
 * Stand-in for strongSwan's ImcState: the outcome of a security assessment.
 */
package org.strongswan.android.logic.imc;

public enum ImcState {
    UNKNOWN, BLOCK
}
