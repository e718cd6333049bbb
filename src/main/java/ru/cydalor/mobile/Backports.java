/*
 * Static helpers: a fixed-arity hash that folds eleven values with multiplier 31, a formatter that
 * prints values by semicolon-separated field names, and Set.of wrappers for three and eight
 * elements.
 */
package ru.cydalor.mobile;

import java.util.Objects;
import java.util.Set;

public final class Backports {
  public static int hash(boolean zero, int one, long two, long three, long four, Object five,
      Object six, Object seven, Object eight, Object nine, Object ten) {
    int result = Boolean.hashCode(zero);
    result = 31 * result + one;
    result = 31 * result + Long.hashCode(two);
    result = 31 * result + Long.hashCode(three);
    result = 31 * result + Long.hashCode(four);
    result = 31 * result + Objects.hashCode(five);
    result = 31 * result + Objects.hashCode(six);
    result = 31 * result + Objects.hashCode(seven);
    result = 31 * result + Objects.hashCode(eight);
    result = 31 * result + Objects.hashCode(nine);
    return 31 * result + Objects.hashCode(ten);
  }

  /**
   * Needs at least as many values as names. Example: fields "a;b" with values 1, 2 gives
   * "Owner[a=1, b=2]", and empty fields give "Owner[]".
   */
  public static String describe(Object[] values, Class<?> owner, String fields) {
    String[] names = fields.isEmpty() ? new String[0] : fields.split(";");
    StringBuilder out = new StringBuilder().append(owner.getSimpleName()).append("[");
    for (int i = 0; i < names.length; i++) {
      out.append(names[i]).append("=").append(values[i]);
      if (i != names.length - 1) out.append(", ");
    }
    return out.append("]").toString();
  }

  /**
   * Set.of throws on null or duplicate elements, so callers must pass distinct non-null values.
   */
  public static Set<Object> setOf(Object a, Object b, Object c) {
    return Set.of(a, b, c);
  }

  public static Set<Object> setOf(Object a, Object b, Object c, Object d, Object e, Object f,
      Object g, Object h) {
    return Set.of(a, b, c, d, e, f, g, h);
  }
}
