// Stand-in for Fabric Answers' events (see Answers): a name and its attributes.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    public final String name;
    public final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        this.name = name;
    }

    /**
     * Stores any key and value unchecked, unlike Answers, which limits how many custom attributes
     * an event holds and how long their keys and values may be.
     */
    T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) { return put(key, value); }
    public T putCustomAttribute(String key, Number value) { return put(key, value); }
    public T putContentName(String value) { return put("contentName", value); }
    public T putContentType(String value) { return put("contentType", value); }
    public T putContentId(String value) { return put("contentId", value); }
    public T putMethod(String value) { return put("method", value); }
    public T putSuccess(boolean value) { return put("success", value); }
    public T putItemPrice(BigDecimal value) { return put("itemPrice", value); }
    public T putTotalPrice(BigDecimal value) { return put("totalPrice", value); }
    public T putCurrency(Currency value) { return put("currency", value.getCurrencyCode()); }
    public T putItemName(String value) { return put("itemName", value); }
    public T putItemType(String value) { return put("itemType", value); }
    public T putItemId(String value) { return put("itemId", value); }
    public T putItemCount(int value) { return put("itemCount", value); }
    public T putRating(int value) { return put("rating", value); }
    public T putLevelName(String value) { return put("levelName", value); }
    public T putScore(Number value) { return put("score", value); }

    @Override
    public String toString() {
        return name + attributes;
    }
}
