package com.evlerio.reader.domain.statistics.auto.extractor.data;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.statistics.auto.processor.BookTypeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a data object the UI shows into the auto-log extra info (JSON text): a book gives its id ("bi") and
 * stat type ("type"), another shelf item (a category) its id ("ii") and name ("n"), a map its entries.
 * Other objects give null: they carry nothing to log.
 */
public class AutoLogDataExtractor {

    public String extract(Object data) {
        try {
            if (data instanceof Book) {
                Book book = (Book) data;
                JSONObject json = new JSONObject();
                json.put("bi", book.getBookUuid());
                json.put("type", BookTypeUtils.getBookTypeForStat(book));
                return json.toString();
            }
            if (data instanceof BookshelfItem) {
                BookshelfItem item = (BookshelfItem) data;
                JSONObject json = new JSONObject();
                json.put("ii", item.getItemId());
                json.put("n", item.getItemName());
                return json.toString();
            }
            if (data instanceof JSONObject) {
                return data.toString();
            }
            if (data instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                    if (entry.getKey() != null) {
                        json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                    }
                }
                return json.toString();
            }
        } catch (JSONException e) {
            // falls through: nothing to log
        }
        return null;
    }
}
