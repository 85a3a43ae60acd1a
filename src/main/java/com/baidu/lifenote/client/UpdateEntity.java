/*
 * Describes one changed storage key and its operation, splitting keys of the form
 * directory/?field=value into a directory and an SQL-style condition. Entities come from a
 * Changed, from a path, or from the three parts, which builds the same path form that the path
 * constructor splits.
 */
package com.baidu.lifenote.client;

import com.baidu.bsfs.Changed;

public class UpdateEntity {
    public static final String TAG = UpdateEntity.class.getSimpleName();
    
    private String path;//key
    
    private String fieldValue;
    
    private String fieldName;
    
    private String condition;
    
    private String directory;

    public enum OperationType {
        UNKNOWN, INSERT, UPDATE, DELETE
    }
    
    private OperationType operation;
    
    public UpdateEntity(Changed changed){
        this(changed.key, operationOf(changed.operator));
    }
    
    public UpdateEntity(String path, OperationType operation){
        this.path = path;
        
        this.operation = operation;
        // Example: "notes/?guid=abc" gives index 5 and separator 11, so directory "notes",
        // fieldName "guid", fieldValue "abc" and condition "guid='abc'". Without "/?" after the
        // first character the split fields stay null; with "/?" but no later '=' the substring
        // call throws.
        int index = path.indexOf("/?");
        if (index > 0){
            int separator = path.indexOf('=', index + 2);
            this.directory = path.substring(0, index);
            this.fieldName = path.substring(index+2, separator);
            this.fieldValue = path.substring(separator+1);
            this.condition = this.fieldName + "='" + this.fieldValue + "'";
        }
    }
    
    public UpdateEntity(String directory, String fieldName, String fieldValue, OperationType operation) {
        this.path = directory + "/?" + fieldName + "=" + fieldValue;
        this.fieldValue = fieldValue;
        this.directory = directory;
        this.fieldName = fieldName;
        this.condition = fieldName + "='" + fieldValue + "'";
        this.operation = operation;
    }

    public String getPath(){
        return path;
    }
    
    public String getDirectory() {
        return directory;
    }

    public String getCondition() {
        return condition;
    }
    
    public OperationType getOperation() {
        return operation;
    }

    /**
     * Operators 0 and 1 both give INSERT, 2 gives UPDATE, 3 gives DELETE, and any other value
     * gives UNKNOWN.
     */
    private static OperationType operationOf(int operator){
        OperationType operation = OperationType.UNKNOWN;
        
        switch(operator){
        case 0:
            operation = OperationType.INSERT;
            break;
            
        case 1:
            operation = OperationType.INSERT;
            break;
            
        case 2:
            operation = OperationType.UPDATE;
            break;
            
        case 3:
            operation = OperationType.DELETE;
            break;
        }
        
        return operation;
    }
}
