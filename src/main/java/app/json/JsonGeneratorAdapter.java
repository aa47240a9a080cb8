/*
 * Implements the q4 generator contract by forwarding each call one-to-one to a wrapped d2
 * generator, keeping no state beyond the two references.
 */
package app.json;

import d2.e_2;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import q4.d_2;

final class JsonGeneratorAdapter extends d_2 {
    private final q4.c_2 factory;
    private final e_2 generator;

    /**
     * Both references come from JsonFactoryAdapter.a, which passes itself and a generator that
     * writes to the caller's stream.
     */
    JsonGeneratorAdapter(q4.c_2 factory, e_2 generator) {
        this.factory = factory;
        this.generator = generator;
    }

    /**
     * The two sets of method names don't line up (A calls C, B calls S, and so on), so a new
     * override must look up the matching e_2 method rather than reuse the same letter.
     */
    @Override
    public void A(BigInteger number) {
        generator.C(number);
    }

    @Override
    public void B() {
        generator.S();
    }

    @Override
    public void C() {
        generator.T();
    }

    @Override
    public void G(String field) {
        generator.U(field);
    }

    @Override
    public void a() {
        generator.h();
    }

    @Override
    public void close() throws IOException {
        generator.close();
    }

    @Override
    public void e(boolean state) {
        generator.i(state);
    }

    @Override
    public void flush() {
        generator.flush();
    }

    @Override
    public void h() {
        generator.j();
    }

    @Override
    public void i() {
        generator.o();
    }

    @Override
    public void j(String name) {
        generator.r(name);
    }

    @Override
    public void o() {
        generator.t();
    }

    @Override
    public void r(double number) {
        generator.v(number);
    }

    @Override
    public void t(float number) {
        generator.x(number);
    }

    @Override
    public void v(int number) {
        generator.y(number);
    }

    @Override
    public void x(long number) {
        generator.A(number);
    }

    @Override
    public void y(BigDecimal number) {
        generator.B(number);
    }
}
