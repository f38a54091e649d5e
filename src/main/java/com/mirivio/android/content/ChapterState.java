package com.mirivio.android.content;

public enum ChapterState {
  // The chapter does not exist.
  doesNotExist,
  // The chapter is unlocked.
  unlocked,
  // The chapter needs purchase.
  needsPurhcase,
  // The chapter is free and does not need purchase, but has not yet been downloaded.
  freeButNeedsDownload;
  
}
