package com.melrelix.service.jdbc;

import java.sql.SQLException;

/**
 * Unchecked wrapper for a SQLException, thrown where the caller declares no SQLException.
 */
public class JDBCException extends RuntimeException
{
    public JDBCException(SQLException cause)
    {
        super(cause.getMessage(), cause);
    }
}
