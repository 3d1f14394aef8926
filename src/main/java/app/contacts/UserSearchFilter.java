/*
 * Configures the favourites provider to list only networkers, as Contact entities.
 */
package app.contacts;

import contacts.FavouritesProvider;

public class UserSearchFilter extends FavouritesProvider {

	public UserSearchFilter() {
		super();		
		networkersOnly = true;
	}
	
	@Override
	public Class getEntityClass() {
		return Contact.class;
	}
}
