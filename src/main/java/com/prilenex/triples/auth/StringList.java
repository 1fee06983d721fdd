/*
 * An ArrayList of String that adds no members or behavior.
 */
package com.prilenex.triples.auth;

import java.util.ArrayList;

class StringList extends ArrayList<String> {
}
