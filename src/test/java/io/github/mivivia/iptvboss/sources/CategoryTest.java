package io.github.mivivia.iptvboss.sources;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class CategoryTest {

    @Test
    void survivesTheJsonThatLayoutGroupsStoreItIn() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<Category> categories = new ArrayList<>(List.of(
                new Category(Category.Type.VOD, "12", "Movies", "2024-01-01", false, 3, 7, true, false, -200)));
        String json = mapper.writer().writeValueAsString(categories);
        ArrayList<Category> read = mapper.readValue(json,
                mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));

        Category category = read.getFirst();
        assertEquals(categories.getFirst(), category);
        assertEquals("Movies", category.getName());
        assertFalse(category.isIncluded());
        assertEquals(3, category.getCategoryOrder());
        assertEquals(-200, category.getDefaultEpgSource());
    }

    @Test
    void equalityFollowsSourceTypeAndIdWhileOrderFollowsTheName() {
        Category news = new Category(Category.Type.LIVE, "1", "news", "", true, 0, 1, false, false, -200);
        Category renamed = new Category(Category.Type.LIVE, "1", "News Renamed", "", false, 5, 1, false, false, -200);
        Category otherType = new Category(Category.Type.VOD, "1", "news", "", true, 0, 1, false, false, -200);
        Category sports = new Category(Category.Type.LIVE, "2", "Sports", "", true, 0, 1, false, false, -200);

        assertEquals(news, renamed);
        assertEquals(news.hashCode(), renamed.hashCode());
        assertNotEquals(news, otherType);
        ArrayList<Category> sorted = new ArrayList<>(List.of(sports, renamed, news));
        sorted.sort(null);
        assertEquals(List.of("news", "News Renamed", "Sports"), sorted.stream().map(Category::getName).toList());
    }
}
