package com.belsanor.backup.ui;

/**
 * Result of a remote delete task.
 */
final class TaskResult
{
  /**
   * The success code is 1, not 0; callers compare against this constant, and any other code counts
   * as failure.
   */
  static final int RESULT_CODE_SUCCESS = 1;
  static final int RESULT_CODE_FAIL = 2;
  
  final int code;
  
  final String message;
  
  private BrowseDeleteTask owner;
  
  public TaskResult(final BrowseDeleteTask owner, final Exception ex)
  {
    this.owner = owner;
    
    // Fill error message
    this.code = RESULT_CODE_FAIL;
    this.message = ex.getMessage();
  }
  
  public TaskResult(final BrowseDeleteTask owner)
  {
    this.owner = owner;
    
    // Fill success result
    this.code = RESULT_CODE_SUCCESS;
    // A success result carries an empty message, never null.
    this.message = "";
  }
}
