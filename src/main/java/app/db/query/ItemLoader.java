package app.db.query;

import app.company.CompanyQuery;

/**
 * The exhibitors marked as favourites, in the visitor's order: the stops of a round trip through the halls.
 */
public class ItemLoader extends CompanyQuery {
}
