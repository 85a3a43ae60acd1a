package com.baidu.lifenote.service;

public enum NoteService$SaveType {
    CREATE, EDIT
}
