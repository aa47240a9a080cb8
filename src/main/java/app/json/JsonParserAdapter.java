/*
 * Implements the q4 parser contract over a wrapped d2 parser. Value reads pass straight through,
 * while token results are translated from k_2 to i_2 constants by toJsonToken; the creating
 * factory is kept only so that o() can return it.
 */
package app.json;

import d2.h_2;
import d2.k_2;

import java.math.BigDecimal;
import java.math.BigInteger;

import q4.f_2;
import q4.i_2;

final class JsonParserAdapter extends f_2 {
    private final q4.c_2 factory;
    private final h_2 parser;

    JsonParserAdapter(q4.c_2 factory, h_2 parser) {
        this.factory = factory;
        this.parser = parser;
    }

    @Override
    public i_2 A() {
        // Both A and h send their token through toJsonToken, so a null from the wrapped parser
        // stays null rather than becoming NOT_AVAILABLE.
        return toJsonToken(parser.B());
    }

    @Override
    public f_2 Y() {
        // Returns this adapter, not the wrapped parser's result, so callers can chain further
        // reads on the same object.
        parser.C();
        return this;
    }

    @Override
    public BigInteger a() {
        return parser.b();
    }

    @Override
    public byte b() {
        return parser.c();
    }

    @Override
    public void close() {
        parser.close();
    }

    @Override
    public String e() {
        return parser.h();
    }

    @Override
    public i_2 h() {
        return toJsonToken(parser.i());
    }

    @Override
    public BigDecimal i() {
        return parser.j();
    }

    @Override
    public double j() {
        return parser.o();
    }

    @Override
    public q4.c_2 o() {
        return factory;
    }

    @Override
    public float r() {
        return parser.r();
    }

    @Override
    public int t() {
        return parser.t();
    }

    @Override
    public long v() {
        return parser.v();
    }

    @Override
    public short x() {
        return parser.x();
    }

    @Override
    public String y() {
        return parser.y();
    }

    /**
     * Maps constants by name; any k_2 constant without a case here falls to the default and
     * becomes NOT_AVAILABLE, so a new token kind needs its own case to keep its meaning.
     */
    private static i_2 toJsonToken(k_2 token) {
        if (token == null) {
            return null;
        }
        switch (token) {
            case END_ARRAY:
                return i_2.END_ARRAY;
            case START_ARRAY:
                return i_2.START_ARRAY;
            case END_OBJECT:
                return i_2.END_OBJECT;
            case START_OBJECT:
                return i_2.START_OBJECT;
            case VALUE_FALSE:
                return i_2.VALUE_FALSE;
            case VALUE_TRUE:
                return i_2.VALUE_TRUE;
            case VALUE_NULL:
                return i_2.VALUE_NULL;
            case VALUE_STRING:
                return i_2.VALUE_STRING;
            case VALUE_NUMBER_FLOAT:
                return i_2.VALUE_NUMBER_FLOAT;
            case VALUE_NUMBER_INT:
                return i_2.VALUE_NUMBER_INT;
            case FIELD_NAME:
                return i_2.FIELD_NAME;
            default:
                return i_2.NOT_AVAILABLE;
        }
    }
}
