/*
 * Adds nothing to SingleFragmentActivity, so its fragment and FAB setting come entirely from the
 * intent extras.
 */
package com.pelvelio.istudiezpro.activities;

public class SyncCreateAccountActivity extends SingleFragmentActivity
{
}
