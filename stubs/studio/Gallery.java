// Stand-in for the studio server (a sign-in service plus storage and an mp4 renderer),
// used for local runs and tests. This file: the in-memory list of gallery items.
package studio;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

final class Gallery {

    static final class Item {
        final long id;
        final String owner;
        final String name;
        final String os;
        final String ffxml;       // file paths relative to the data directory
        final String screenshot;  // null when none was sent
        int viewNum;
        int refNum;

        Item(long id, String owner, String name, String os, String ffxml, String screenshot) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.os = os;
            this.ffxml = ffxml;
            this.screenshot = screenshot;
        }
    }

    private final Map<Long, Item> items = new LinkedHashMap<>();
    private long lastId;

    synchronized long newId() {
        return ++lastId;
    }

    synchronized void add(Item item) {
        items.put(item.id, item);
    }

    /** The items of one owner (or everyone's when owner is null) for an os (any when null). */
    synchronized JsonArray list(String owner, String os) {
        JsonArrayBuilder out = Json.createArrayBuilder();
        for (Item item : items.values()) {
            if ((owner == null || owner.equals(item.owner)) && (os == null || os.equals(item.os))) {
                JsonObjectBuilder o = Json.createObjectBuilder()
                        .add("id", item.id).add("name", item.name).add("os", item.os)
                        .add("userName", item.owner).add("ffxml", item.ffxml)
                        .add("viewNum", item.viewNum).add("refNum", item.refNum);
                if (item.screenshot == null) {
                    o.addNull("screenshot");
                } else {
                    o.add("screenshot", item.screenshot);
                }
                out.add(o);
            }
        }
        return out.build();
    }

    /** Raises the view (or reference) count; the new count, or -1 for an unknown id. */
    synchronized int count(long id, boolean view) {
        Item item = items.get(id);
        if (item == null) {
            return -1;
        }
        return view ? ++item.viewNum : ++item.refNum;
    }
}
