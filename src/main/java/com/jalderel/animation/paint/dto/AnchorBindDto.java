/*
 * A value tying one shape's anchor (source id and end) to another shape's anchor (target id and
 * end). Equality and hash use all four fields, so a Set holds each binding once. The no-argument
 * constructor leaves every field null.
 */
package com.jalderel.animation.paint.dto;

import anchor.AnchorType;

import java.util.Objects;
import java.util.Set;

/**
 * The source shape's anchor follows the target shape's anchor.
 */
public class AnchorBindDto {
    private String sourceId;
    private AnchorType sourceType;
    private String targetId;
    private AnchorType targetType;

    public AnchorBindDto() {
    }

    public AnchorBindDto(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.targetId = targetId;
        this.targetType = targetType;
    }

    /**
     * True when id is the source or the target of any binding in the set, which finds every link
     * touching a shape; a null id matches bindings whose id is null.
     */
    public static boolean isContainedId(Set<AnchorBindDto> set, String id) {
        for (AnchorBindDto dto : set) {
            if (Objects.equals(dto.sourceId, id) || Objects.equals(dto.targetId, id)) {
                return true;
            }
        }
        return false;
    }

    public String getSourceId() {
        return sourceId;
    }

    public AnchorType getSourceType() {
        return sourceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public AnchorType getTargetType() {
        return targetType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnchorBindDto)) {
            return false;
        }
        AnchorBindDto that = (AnchorBindDto) o;
        // Two bindings with the same ids but swapped roles or ends are different.
        return Objects.equals(sourceId, that.sourceId) && sourceType == that.sourceType
                && Objects.equals(targetId, that.targetId) && targetType == that.targetType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId, sourceType, targetId, targetType);
    }
}
