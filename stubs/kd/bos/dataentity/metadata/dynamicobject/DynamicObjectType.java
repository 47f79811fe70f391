/*
 * Stand-in for the ERP platform's entity type: an entity named by the bill's metadata file,
 * <name>.properties on the class path, which holds the captions of its fields and entries by key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DynamicObjectType {

    private final Properties captions = new Properties();

    public DynamicObjectType(String name) {
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/" + name + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + name);
            }
            captions.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The caption of the field or entry with this key, or null where the metadata has none. */
    public String getCaption(String key) {
        return captions.getProperty(key);
    }
}
