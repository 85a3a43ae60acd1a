/*
 * Stand-in for the outside sync library (com.baidu.bsfs): which keys an operation covers (see
 * StorageDesc for the pattern rules).
 */
package com.baidu.bsfs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class KeyFilter {

    private final List<Pattern> include = new ArrayList<Pattern>();

    private final List<Pattern> except = new ArrayList<Pattern>();

    private final List<Pattern> paths;

    private final List<Pattern> pathExcept = new ArrayList<Pattern>();

    /** The store's own patterns, narrowed by an operation's paths (null: all) and exceptions. */
    KeyFilter(StorageDesc desc, String[] paths, String[] pathExcept) {
        compile(desc.includes(), include);
        compile(desc.excepts(), except);
        if (paths == null) {
            this.paths = null;
        } else {
            this.paths = new ArrayList<Pattern>();
            compile(Arrays.asList(paths), this.paths);
        }
        if (pathExcept != null) {
            compile(Arrays.asList(pathExcept), this.pathExcept);
        }
    }

    boolean matches(String key) {
        if (!include.isEmpty() && !any(include, key)) {
            return false;
        }
        if (any(except, key)) {
            return false;
        }
        if (paths != null && !any(paths, key)) {
            return false;
        }
        return !any(pathExcept, key);
    }

    private static boolean any(List<Pattern> patterns, String key) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(key).matches()) {
                return true;
            }
        }
        return false;
    }

    private static void compile(List<String> patterns, List<Pattern> out) {
        for (String pattern : patterns) {
            if (pattern == null || pattern.length() == 0) {
                continue;
            }
            String base = pattern.endsWith("/") ? pattern.substring(0, pattern.length() - 1)
                    : pattern;
            StringBuilder regex = new StringBuilder();
            int start = 0;
            for (int star = base.indexOf('*'); star >= 0; star = base.indexOf('*', start)) {
                regex.append(Pattern.quote(base.substring(start, star))).append(".*");
                start = star + 1;
            }
            regex.append(Pattern.quote(base.substring(start)));
            // the pattern itself, or anything under it
            regex.append("(/.*)?");
            out.add(Pattern.compile(regex.toString(), Pattern.DOTALL));
        }
    }
}
