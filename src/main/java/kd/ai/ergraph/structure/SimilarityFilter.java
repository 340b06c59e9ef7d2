/*
 * Scores how closely a candidate matches a value by the length of their case-insensitive longest
 * common subsequence. Lists are then filtered by two rate thresholds or sorted by that score.
 */
package kd.ai.ergraph.structure;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 字典值相似度 (character level, lower-cased), from the longest common subsequence (LCS) of value and candidate.
 * 全词命中率 overall rate: LCS / the longer length.
 * 关键词命中率 keyword rate: LCS / the value's length, i.e. the share of the value found in order in the candidate.
 * A candidate passes when both reach their thresholds (defaults as ERGraphOption: 0.2 and 0.75).
 */
public final class SimilarityFilter {

    private SimilarityFilter() {
    }

    public static List<String> filterBy(String value, List<String> list) {
        return filterBy(value, list, 0.2f, 0.75f);
    }

    /**
     * Keeps the list order.
     */
    public static List<String> filterBy(String value, List<String> list, float overallRate, float keywordRate) {
        // Example: value "上海华连商贸有限公司" against candidate "上海华联商贸有限公司" shares 9 of 10 characters in
        // order. Both rates are 0.9, so the candidate passes the defaults of 0.2 and 0.75.
        return list.stream().filter(s -> {
            int common = lcs(value, s);
            return (float) common / Math.max(value.length(), s.length()) >= overallRate
                    && (float) common / value.length() >= keywordRate;
        }).collect(Collectors.toList());
    }

    /**
     * 按相似度降序原地排序, 与 value 相同的排在最前
     */
    public static void orderBy(String value, List<String> list) {
        // false sorts before true, so a candidate exactly equal to value comes first (this
        // equality is case-sensitive, unlike the score). Ties are broken by the higher overall
        // rate, and List.sort is stable, so equal scores keep their order.
        list.sort(Comparator.comparing((String s) -> !s.equals(value))
                .thenComparing(s -> calculateSimilarity(value, s), Comparator.reverseOrder()));
    }

    /**
     * The overall rate, 0 to 1.
     */
    public static float calculateSimilarity(String s1, String s2) {
        int max = Math.max(s1.length(), s2.length());
        // Two empty strings count as identical (1) instead of dividing by zero.
        return max == 0 ? 1f : (float) lcs(s1, s2) / max;
    }

    /**
     * Two rolling rows of the LCS table keep memory proportional to s2's length. After each swap,
     * prev holds the last finished row, which is why the result is read from prev.
     */
    private static int lcs(String s1, String s2) {
        String a = s1.toLowerCase();
        String b = s2.toLowerCase();
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = a.charAt(i - 1) == b.charAt(j - 1) ? prev[j - 1] + 1 : Math.max(prev[j], cur[j - 1]);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }
}
