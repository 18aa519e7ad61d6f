/*
 * Request body for borrowing a floating license, made of everything in LicenseRequest plus the
 * time the borrow should last until. Its builder uses the generic self-typed pattern, so setters
 * inherited from the base builder still return this builder type and borrowedUntil can be chained
 * after them.
 */
package com.zallavik.floating.dto;

import com.zallavik.dto.LicenseRequest;

import java.time.ZonedDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Data
@EqualsAndHashCode(callSuper = false)
public class LicenseBorrowRequest extends LicenseRequest {

    @Setter
    private ZonedDateTime borrowedUntil;

    protected LicenseBorrowRequest(LicenseBorrowRequestBuilder<?, ?> b) {
        super(b);
        this.borrowedUntil = b.borrowedUntil;
    }

    public static LicenseBorrowRequestBuilder<?, ?> builder() {
        return new LicenseBorrowRequestBuilderImpl();
    }

    /**
     * C is the built type and B the concrete builder, and each setter returns self() so a chain of
     * calls keeps type B.
     */
    public abstract static class LicenseBorrowRequestBuilder<C extends LicenseBorrowRequest, B extends LicenseBorrowRequestBuilder<C, B>>
            extends LicenseRequest.LicenseRequestBuilder<C, B> {
        private ZonedDateTime borrowedUntil;

        public B borrowedUntil(ZonedDateTime borrowedUntil) {
            this.borrowedUntil = borrowedUntil;
            return self();
        }

        @Override
        public String toString() {
            return "LicenseBorrowRequest.LicenseBorrowRequestBuilder(super=" + super.toString() + ", borrowedUntil=" + borrowedUntil + ")";
        }
    }

    /**
     * The only concrete builder, which closes the self type and constructs the request from the
     * fields it has collected.
     */
    private static final class LicenseBorrowRequestBuilderImpl extends LicenseBorrowRequestBuilder<LicenseBorrowRequest, LicenseBorrowRequestBuilderImpl> {
        @Override
        protected LicenseBorrowRequestBuilderImpl self() {
            return this;
        }

        @Override
        public LicenseBorrowRequest build() {
            return new LicenseBorrowRequest(this);
        }
    }
}
