/*
 * A key and value pair used as a spinner item, since toString shows the value while the key
 * carries the id. Its static helpers build lists of pairs from a flat JSON object, find a pair by
 * key and filter a list by a comma-separated set of keys.
 */
package com.zalmelix.ednforparents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements Comparator<KeyValue>, Comparable<KeyValue>, Serializable
{
    public String key;
    public String value;

    public KeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the first pair whose key matches case-insensitively, or null when none matches. Any
     * exception, such as one from a null list or a null key, is swallowed and also gives null.
     */
    public static KeyValue findByKey(String key, ArrayList<KeyValue> simpleList) {
        try {
            for (int i = 0; i < simpleList.size(); i++) {
                if (simpleList.get(i).getKey().equalsIgnoreCase(key)) {
                    return simpleList.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    /**
     * Case-sensitive by value, so "b" sorts after "A"; compare below ignores case.
     */
    @Override
    public int compareTo(KeyValue item)
    {
        return this.value.compareTo(item.getValue());
    }

    @Override
    public int compare(KeyValue o1, KeyValue o2)
    {
        return o1.getValue().compareToIgnoreCase(o2.getValue());
    }

    /**
     * Turns each top-level JSON field into a pair in the object's key order. On a parse error, it
     * returns whatever was gathered so far, which is empty if the text itself is not valid JSON.
     */
    public static List<KeyValue> list(String json)
    {
        List<KeyValue> itemList = new ArrayList<KeyValue>();

        try
        {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();

            while(iterator.hasNext())
            {
                String key = iterator.next();
                String value = jsonObject.getString(key);

                itemList.add(new KeyValue(key, value));
            }
        }
        catch (JSONException e)
        {
        }

        return itemList;
    }

    public static List<KeyValue> sort(String json)
    {
        List<KeyValue> itemList = new ArrayList<KeyValue>();

        try
        {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();

            while(iterator.hasNext())
            {
                String key = iterator.next();
                String value = jsonObject.getString(key);

                itemList.add(new KeyValue(key, value));
            }
        }
        catch (JSONException e)
        {
        }

        // Uses compareTo, so the result is ordered case-sensitively by value.
        Collections.sort(itemList);

        return itemList;
    }

    public static List<KeyValue> filter(List<KeyValue> items, String filterList)
    {
        // Splits on commas together with the spaces around them: "1, 2 ,3" gives "1", "2" and "3".
        // Keys must then match exactly and case-sensitively, and the input order is kept.
        List<String> filterKeys = Arrays.asList(filterList.split("\\s*,\\s*"));

        List<KeyValue> list = new ArrayList<KeyValue>();

        for (int i = 0; i < items.size(); i++)
        {
            if (filterKeys.contains(items.get(i).getKey()))
                list.add((items.get(i)));
        }

        return list;
    }
}
