// The stand-in host's form metadata, read from forms/<formId>.json on the class path.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();
    /** The forms that name a table, by the table's name in lower case. */
    private static final Map<String, Meta> TABLES = new HashMap<>();

    final String id;
    /** bill, base, form, list or gantt (a list page of a gantt, with a model of its own fields). */
    final String kind;
    /** The metadata as the file has it. */
    final JSONObject json;
    final MainEntityType entityType;
    /** A list's bill form. */
    String billFormId;
    final List<String> plugins = new ArrayList<>();
    /** Controls the plug-ins look up, by key: their kind (toolbar, button, entrygrid, …). */
    final Map<String, String> controls = new LinkedHashMap<>();
    /** The form's layout: each container's key with the keys of the elements it holds. */
    final Map<String, List<String>> layout = new LinkedHashMap<>();
    final List<String> commonFilters = new ArrayList<>();
    final List<String> schemeFilters = new ArrayList<>();
    /** A report's data plug-in, and its list's columns. */
    final String query;
    final List<String> columns = new ArrayList<>();
    /** What an operation does on the form's data besides its plug-ins' events: newentry:&lt;entry&gt;, insertentry:&lt;entry&gt; or deleteentry:&lt;entry&gt;. */
    final Map<String, String> operations = new LinkedHashMap<>();

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.kind = json.getString("kind");
        this.query = json.getString("query");
        if (json.containsKey("columns")) {
            columns.addAll(json.getJSONArray("columns").toJavaList(String.class));
        }
        this.json = json;
        billFormId = json.getString("billFormId");
        // a list's filter columns, or those of a form's filter container
        JSONObject filters = json.getJSONObject("filters");
        if (filters != null) {
            commonFilters.addAll(filters.getJSONArray("common").toJavaList(String.class));
            schemeFilters.addAll(filters.getJSONArray("scheme").toJavaList(String.class));
        }
        if ("list".equals(kind)) {
            entityType = load(billFormId).entityType;
        } else if (json.containsKey("entity") && !json.containsKey("fields") && find(json.getString("entity")) != null) {
            // another form of an entity that has its own form: that form's fields
            entityType = find(json.getString("entity")).entityType;
        } else {
            String entity = json.getString("entity") != null ? json.getString("entity") : id;
            entityType = json.containsKey("mainOrg") || "bill".equals(kind)
                    ? new BillEntityType(entity, json.getString("mainOrg"))
                    : "base".equals(kind) ? new BasedataEntityType(entity) : new MainEntityType(entity);
            fields(entityType, json.getJSONObject("fields"));
            json.forEach((key, value) -> {
                if (value instanceof String || value instanceof Boolean || "tableColumns".equals(key)) {
                    entityType.settings().put(key, value);
                }
            });
        }
        if (json.containsKey("plugins")) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        if (json.containsKey("operations")) {
            json.getJSONObject("operations").forEach((key, kind) -> operations.put(key, (String) kind));
        }
        if (json.containsKey("controls")) {
            json.getJSONObject("controls").forEach((key, type) -> controls.put(key, (String) type));
        }
        if (json.containsKey("layout")) {
            json.getJSONObject("layout").forEach((key, items) -> layout.put(key, ((JSONArray) items).toJavaList(String.class)));
        }
    }

    /** Declares the fields of an entity or entry: a field whose type is an object is an entry with those fields. */
    private static void fields(MainEntityType type, JSONObject fields) {
        if (fields != null) {
            fields.forEach((name, kind) -> {
                if ("alias".equals(name) || "tableColumns".equals(name)) {
                    // an entry's table, and its columns that are not f + the field (+ id for a reference)
                    type.settings().put(name, kind);
                } else if (kind instanceof JSONObject) {
                    MainEntityType entry = new MainEntityType(name);
                    // an entry's rows are kept in a table of its name
                    entry.settings().put("alias", name);
                    fields(entry, (JSONObject) kind);
                    type.fields().put(name, new Field(name, entry));
                } else {
                    type.fields().put(name, new Field(name, (String) kind));
                }
            });
        }
    }

    /** The metadata of a form, or null when the project has none for it. */
    static synchronized Meta find(String formId) {
        if (!CACHE.containsKey(formId)) {
            try (InputStream in = Meta.class.getResourceAsStream("/forms/" + formId + ".json")) {
                CACHE.put(formId, in == null ? null
                        : new Meta(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return CACHE.get(formId);
    }

    static Meta load(String formId) {
        Meta meta = find(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata forms/" + formId + ".json");
        }
        return meta;
    }

    /** The form whose metadata names the table as its entity's or an entry's alias; null when none does. */
    static synchronized Meta ofTable(String table) {
        String key = table.toLowerCase();
        if (!TABLES.containsKey(key)) {
            Pattern alias = Pattern.compile("\"alias\"\\s*:\\s*\"" + Pattern.quote(table) + "\"", Pattern.CASE_INSENSITIVE);
            TABLES.put(key, null);
            try {
                // the forms of each class path root (the main forms, and the tests' own)
                for (URL dir : Collections.list(Meta.class.getClassLoader().getResources("forms"))) {
                    try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (TABLES.get(key) == null && alias.matcher(Files.readString(file)).find()) {
                                TABLES.put(key, find(file.getFileName().toString().replace(".json", "")));
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return TABLES.get(key);
    }

    /** The layout of a form: each container with the keys it holds; empty when the form has none. */
    public static Map<String, List<String>> layout(String formId) {
        Meta meta = find(formId);
        return meta == null ? new LinkedHashMap<>() : meta.layout;
    }

    /** The plug-ins registered on a form; none when the project has no metadata for it. */
    public static List<String> plugins(String formId) {
        Meta meta = find(formId);
        return meta == null ? new ArrayList<>() : meta.plugins;
    }

    /** The compare types a filter on the field offers: the ids the form's metadata lists under compareTypes. */
    public static List<String> compareTypes(String formId, String fieldName) {
        Meta meta = formId == null ? null : find(formId);
        JSONArray ids = meta == null || !meta.json.containsKey("compareTypes") ? null : meta.json.getJSONObject("compareTypes").getJSONArray(fieldName);
        return ids == null ? new ArrayList<>() : ids.toJavaList(String.class);
    }

    /** What an operation of the form's metadata does (such as set:field=value); empty when it names none. */
    public static String operation(String formId, String key) {
        Meta meta = find(formId);
        return meta == null ? "" : meta.operations.getOrDefault(key, "");
    }

    /** The entity type of a form with metadata, or a bare one with no declared fields. */
    public static MainEntityType type(String entity) {
        Meta meta = find(entity);
        return meta != null ? meta.entityType : new MainEntityType(entity);
    }
}
