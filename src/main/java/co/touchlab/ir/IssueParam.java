/*
 * A name and value pair, set only by the constructor and read back through its two getters, for
 * report and status-check params.
 */
package co.touchlab.ir;

/**
 * A named value sent with an issue report or a status check.
 */
public class IssueParam
{
    private String name;
    private String value;

    public IssueParam(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
