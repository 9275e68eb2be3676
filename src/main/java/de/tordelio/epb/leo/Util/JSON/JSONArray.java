package de.tordelio.epb.leo.Util.JSON;

import java.util.ArrayList;

/**
 * A JSON array that is built up and written out.
 */
public class JSONArray {
	private final ArrayList<Object> _list = new ArrayList<Object>();

	/**
	 * Values may be strings, numbers, booleans, JSONObjects, JSONArrays or null.
	 */
	public JSONArray put(Object value) throws JSONException {
		JSONObject.checkValue(value);
		_list.add(value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder("[");
		for (int i = 0; i < _list.size(); i++) {
			if (i > 0) {
				stringBuilder.append(',');
			}
			stringBuilder.append(JSONObject.valueToString(_list.get(i)));
		}
		return stringBuilder.append(']').toString();
	}
}
