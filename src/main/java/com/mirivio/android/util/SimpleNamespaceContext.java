/*
 * Answers namespace lookups from the given map in both directions. Unknown prefixes map to the
 * empty namespace, and a reverse lookup returns the first matching prefix in the map's iteration
 * order.
 */
package com.mirivio.android.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves XPath prefixes from a fixed prefix-to-namespace map.
 */
public class SimpleNamespaceContext implements NamespaceContext {

    private final Map<String, String> prefixes;

    public SimpleNamespaceContext(Map<String, String> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        // An unbound prefix gives XMLConstants.NULL_NS_URI (the empty namespace) rather than null.
        String uri = prefixes.get(prefix);
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // Linear scan over all entries. When several prefixes share a URI, the map's iteration
        // order picks which one is returned.
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        String prefix = getPrefix(namespaceURI);
        // Returns at most one prefix, even when several are bound to the URI.
        return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
    }
}
