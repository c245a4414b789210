// Stand-in of the host platform: the documents of a folder, held in memory, with their versions.
package com.torneno.recorddocuments.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemDocumentContentService {
  private final Map<Long, List<Map<String, Object>>> versionsByDocument = new LinkedHashMap<>();

  /** Adds a version to the document, which joins the folder with its first version. */
  public void addVersion(Long documentId, String name) {
    List<Map<String, Object>> versions = versionsByDocument.computeIfAbsent(documentId, id -> new ArrayList<>());
    versions.add(Map.of("documentId", documentId, "versionNumber", versions.size() + 1, "name", name));
  }

  public Long[] getAllChildrenIds_recordSync() {
    return versionsByDocument.keySet().toArray(Long[]::new);
  }

  /** The version rows of the documents, at most limit of them. */
  public List<Map<String, Object>> getVersionsPaging_recordSync(Long[] documentIds, int limit) {
    return Arrays.stream(documentIds)
        .flatMap(id -> versionsByDocument.getOrDefault(id, List.of()).stream())
        .limit(limit)
        .toList();
  }
}
