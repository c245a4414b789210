// Stand-in of the host platform: a source whose rows can be previewed and counted.
package com.torneno.record.data.query;

import com.torneno.type.cdt.value.SortInfo;

public interface PreviewSourceDataReader {
  Batch readPreview(int startIndex, int batchSize, int limit, SortInfo sortInfo, int previewGridLimit);

  int readPreviewTotalCount(int limit);
}
