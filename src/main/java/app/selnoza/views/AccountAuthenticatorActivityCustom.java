package app.selnoza.views;

import app.selnoza.activities.EseaActivity;

/**
 * Base of the account screens: an EseaActivity, whose setToolbar makes the layout's own Toolbar
 * (id toolbar) the action bar, with an up arrow that acts as back.
 */
public class AccountAuthenticatorActivityCustom extends EseaActivity {
}
