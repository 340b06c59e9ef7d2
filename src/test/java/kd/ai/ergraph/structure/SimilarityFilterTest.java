/*
 * Checks SimilarityFilter.filterBy, which keeps the values close enough to a text by an overall
 * rate and a keyword rate, using defaults or given rates. It also checks orderBy, which sorts a
 * list in place against a text.
 */
package kd.ai.ergraph.structure;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SimilarityFilterTest {

    private static final List<String> VALUES = List.of("上海华联商贸有限公司", "Shenzhen Bright Electronics Co., Ltd.",
            "无线鼠标 Wireless Mouse", "机械键盘 Mechanical Keyboard");

    @Test
    void defaultRatesKeepMisspellingsAndDropValuesSharingOnlyLetters() {
        assertEquals(List.of("Shenzhen Bright Electronics Co., Ltd."), SimilarityFilter.filterBy("Brigth Electronics", VALUES));
        assertEquals(List.of("上海华联商贸有限公司"), SimilarityFilter.filterBy("华连商贸", VALUES));
        // 2 of 10 characters: exactly the default overall rate 0.2
        assertEquals(List.of("上海华联商贸有限公司"), SimilarityFilter.filterBy("华联", VALUES));
        // A text that shares only letters with the values keeps none of them.
        assertEquals(List.of(), SimilarityFilter.filterBy("hello world", VALUES));
        assertEquals(List.of(), SimilarityFilter.filterBy("Mobile Phone", VALUES));
    }

    @Test
    void givenRatesApplyToBothMeasures() {
        // 上海华连 vs 上海华联商贸有限公司: overall 3/10, keyword 3/4
        assertEquals(1, SimilarityFilter.filterBy("上海华连", VALUES, 0.3f, 0.75f).size());
        assertEquals(0, SimilarityFilter.filterBy("上海华连", VALUES, 0.31f, 0.75f).size());
        assertEquals(0, SimilarityFilter.filterBy("上海华连", VALUES, 0.3f, 0.76f).size());
    }

    @Test
    void orderPutsTheEqualValueFirstThenBySimilarity() {
        List<String> list = new ArrayList<>(List.of("机械键盘 Mechanical Keyboard", "Wireless Mouse", "无线鼠标 Wireless Mouse", "wireless mouse"));
        // Sorts in place: the exact match first, then the case variant, then the longer values by
        // similarity.
        SimilarityFilter.orderBy("wireless mouse", list);
        assertEquals(List.of("wireless mouse", "Wireless Mouse", "无线鼠标 Wireless Mouse", "机械键盘 Mechanical Keyboard"), list);
    }
}
