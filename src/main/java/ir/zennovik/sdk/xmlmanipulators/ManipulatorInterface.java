package ir.zennovik.sdk.xmlmanipulators;

import com.google.gson.JsonObject;

import org.jsoup.nodes.Document;

/**
 * A step that rewrites the app document before its resources and values are filled in.
 */
public interface ManipulatorInterface {

    Document manipulate(Document source, JsonObject qualifiers);

    String getName();

    /**
     * Manipulators run from the lowest order up.
     */
    int getOrder();
}
