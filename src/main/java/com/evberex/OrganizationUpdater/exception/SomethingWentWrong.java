/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.evberex.OrganizationUpdater.exception;

public class SomethingWentWrong extends Exception
{
    public SomethingWentWrong(){}

    public SomethingWentWrong(final String message){
        super(message);
    }
}
