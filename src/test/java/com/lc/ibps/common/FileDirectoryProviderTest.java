/*
 * Exercises the /file/directory endpoints over HTTP against an in-memory H2 database. Before each
 * test a tree is saved: A and B under the root "0", C under A, and one directory of a second type.
 * Ids are then read back from the table by name and type. Each test instance uses a fresh random
 * type, so rows left by earlier tests do not show up in queries filtered by type.
 */
package com.lc.ibps.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.util.Arrays.asList;

import com.lc.ibps.api.base.constants.StateEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:test")
class FileDirectoryProviderTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    // 每个用例用自己的类型, 互不干扰
    private final String type = UUID.randomUUID().toString();
    private String a;
    private String b;
    private String c;

    @BeforeEach
    void tree() {
        a = save(null, "0", "A", type);
        b = save(null, "0", "B", type);
        c = save(null, a, "C", type);
        // A row of another type checks that type filters exclude it.
        save(null, "0", "other", "other-" + type);
    }

    private String save(String id, String parentId, String name, String type) {
        Map<String, Object> po = new HashMap<>();
        po.put("id", id);
        po.put("parentId", parentId);
        po.put("name", name);
        po.put("type", type);
        Map<?, ?> result = rest.postForObject("/file/directory/save", po, Map.class);
        assertEquals(StateEnum.SUCCESS.getCode(), result.get("state"));
        // The response carries no id, so the row is found by name and type, which are unique
        // within this test's type.
        return jdbcTemplate.queryForObject("SELECT id FROM ibps_file_directory WHERE name = ? AND type = ?", String.class, name, type);
    }

    private Object data(String url) {
        return rest.getForObject(url, Map.class).get("data");
    }

    private List<Object> names(String url) {
        // Keeps the response order, which the repository sorts by name.
        return ((List<?>) data(url)).stream().map(d -> ((Map<?, ?>) d).get("name")).collect(Collectors.toList());
    }

    @Test
    void saveGetAndUpdate() {
        assertEquals("C", ((Map<?, ?>) data("/file/directory/get?id=" + c)).get("name"));
        // Saving with an existing id updates in place: C is renamed C2 and moved under B, keeping
        // its id.
        assertEquals(c, save(c, b, "C2", type));
        Map<?, ?> moved = (Map<?, ?>) data("/file/directory/get?id=" + c);
        assertEquals(b, moved.get("parentId"));
        assertEquals("C2", moved.get("name"));
    }

    @Test
    void listsByParentTypeAndTree() {
        assertEquals(asList("C"), names("/file/directory/findByParent?parentId=" + a));
        assertEquals(asList("A", "B"), names("/file/directory/findByTypeParent?type=" + type + "&parentId=0"));
        // Without parentId, all three directories of the type are expected.
        assertEquals(asList("A", "B", "C"), names("/file/directory/findByTypeParent?type=" + type));
        List<?> tree = (List<?>) data("/file/directory/findTreeData?type=" + type);
        // Three saved directories plus the root entry, which comes last with id "0" and this type.
        assertEquals(4, tree.size());
        assertEquals("0", ((Map<?, ?>) tree.get(3)).get("id"));
        assertEquals(type, ((Map<?, ?>) tree.get(3)).get("type"));
    }

    @Test
    void checkTypeNameLooksAtParentAndType() {
        // True means the name is taken: A exists under the root for this type, but not under A or
        // in the other type.
        assertEquals(true, data("/file/directory/checkTypeName?type=" + type + "&name=A&parentId=0"));
        assertEquals(false, data("/file/directory/checkTypeName?type=" + type + "&name=A&parentId=" + a));
        assertEquals(false, data("/file/directory/checkTypeName?type=other-" + type + "&name=A&parentId=0"));
    }

    @Test
    void deleteRemovesChildren() {
        // Deleting A must also remove its child C, leaving only B.
        rest.postForObject("/file/directory/delete?directoryId=" + a, null, Map.class);
        assertNull(data("/file/directory/get?id=" + c));
        assertEquals(asList("B"), names("/file/directory/findByTypeParent?type=" + type));
    }

    @Test
    void failedSaveReportsDirectoryError() {
        Map<String, Object> po = new HashMap<>();
        // A payload with only a type is expected to fail and to report the directory error state
        // 60002.
        po.put("type", type);
        Map<?, ?> result = rest.postForObject("/file/directory/save", po, Map.class);
        assertEquals(StateEnum.ERROR_FILE_DIRECTORY_ATTACHMENT.getCode(), result.get("state"));
    }
}
