package com.baidu.lifenote.ui.activity;

/**
 * EDIT creates or updates the note type on save; DELETE removes an existing one.
 */
enum NotebookEditActivity$Action
{
  EDIT, DELETE;
}
