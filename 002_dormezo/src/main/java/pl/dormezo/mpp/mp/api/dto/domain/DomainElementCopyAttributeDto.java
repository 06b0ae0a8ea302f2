package pl.dormezo.mpp.mp.api.dto.domain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.utils.Messages;

/**
 * Przekazuje informacje na temat atrybutów które zostaną skopiowane
 */
public class DomainElementCopyAttributeDto {

    // Kod atrybutu
    private final Map<String, AttrDto> attributes = new LinkedHashMap<>();

    // Mapowanie - grupa kodów do grupy atrybutów
    private final Multimap<String, String> groupNamesToCodesMapping = ArrayListMultimap.create();

    // Kod elementu
    private final String elementCode;

    /**
     * Unlike elementCode, this can change after construction and is null until set.
     */
    private String elementPath;

    /**
     * Tworzy element
     */
    public DomainElementCopyAttributeDto(String elementCode) {
        this.elementCode = elementCode;
    }

    /**
     * Dodaje atrybut (nie same atrybuty mogą być ustaione)
     *
     * @param code      kod atrybutu
     * @param value     wartosc atrybutu
     * @param groupName nazwa grupu jaka ma miec ustawiona
     * @param groupOrder kolejnosc grupy
     */
    public void addAttribute(String code, String value, String groupName, int groupOrder) {
        // A null groupName is kept as a null key in the mapping. getAttributesCodes finds it
        // through the unset-group message.
        this.attributes.put(code, new AttrDto(value, groupName, groupOrder));
        groupNamesToCodesMapping.put(groupName, code);
    }

    public void addTheSameAttribute(String code, String value, String groupName, int groupOrder) {
        this.attributes.put(code, new AttrDto(value, groupName, groupOrder).withTheSame());
        groupNamesToCodesMapping.put(groupName, code);
    }


    /**
     * Zwraca grpy atrybutów
     *
     * @param withDefaultNullRepresentation czy dla null ma być wyskie nulla czy message bazowy
     * @return zbiór grup
     */
    public Set<String> getAttributesGroupNames(boolean withDefaultNullRepresentation) {
        // A HashSet, so group order is not kept. Null groups appear as null unless replaced by the
        // message.
        final Set<String> groupNames = new HashSet<>();
        for (Map.Entry<String, AttrDto> entry : attributes.entrySet()) {
            String groupName = entry.getValue().getGroupName();
            if (withDefaultNullRepresentation && groupName == null) {
                groupName = Messages.message("dotv.unsetGroupName");
            }
            groupNames.add(groupName);
        }
        return groupNames;
    }

    public String getAttrValue(String code) {
        // An unknown code makes attributes.get return null, which throws NullPointerException. The
        // same applies to getAttrGroupName, isTheSame and setCopy.
        return attributes.get(code).getAttrValue();
    }

    public String getAttrGroupName(String code, boolean withDefaultNullRepresentation) {
        String groupName = attributes.get(code).getGroupName();
        return withDefaultNullRepresentation && groupName == null ? Messages.message("dotv.unsetGroupName") : groupName;
    }

    public int getAttributesQuantity() {
        return this.attributes.size();
    }

    public List<String> getAttributeCodes() {
        List<String> attributesCodes = new ArrayList<>(attributes.keySet());
        // The sort is stable, so codes with equal groupOrder stay in insertion order from the
        // LinkedHashMap.
        Collections.sort(attributesCodes, Comparator.comparingInt(o -> attributes.get(o).getGroupOrder()));
        return attributesCodes;
    }

    public boolean isTheSame(String code) {
        return this.attributes.get(code).isTheSame();
    }

    /**
     * @return zwraca kod elementu
     */
    public String getElementCode() {
        return this.elementCode;
    }

    /**
     * Oznaczenie danego atrybutu że ma być zmieniany
     *
     * @param code  kod
     * @param value czy atrybut ma być skopiowany
     */
    public void setCopy(String code, Boolean value) {
        // A null value throws NullPointerException when unboxed. For theSame attributes the call
        // has no effect.
        attributes.get(code).setCopy(value);
    }

    /**
     * Codes are listed in insertion order, never including theSame attributes.
     */
    public List<String> getChangedCodes() {
        List<String> codes = new ArrayList<>();
        for (Map.Entry<String, AttrDto> attr : this.attributes.entrySet()) {
            if (attr.getValue().isCopy()) {
                codes.add(attr.getKey());
            }
        }
        return codes;

    }

    public Collection<String> getAttributesCodes(String group) {
        // The localized unset-group label is turned back into the null key. A real group whose
        // name equals that label is therefore read as the null group.
        return this.groupNamesToCodesMapping.get(StringUtils.equals(Messages.message("dotv.unsetGroupName"), group)
                ? null : group);
    }


    /**
     * Atrybut z danymi zwiazaynmi postaci czy ma miec zmieniona wartosc i jaka zeby łątwo pobrac dane z grida
     */
    public static class AttrDto {

        /**
         * Wartosc atrubutu
         */
        private final String attrValue;

        /**
         * Czy atrybut ma byc skopiowany
         */
        private boolean copy;

        /**
         * Czy wartosc jest ta sama wiec atrybut nie może byc kopiowany
         */
        private boolean theSame;

        /**
         * grupa order - potrzebna do posortowania
         */
        private int groupOrder;

        /**
         * nazwa grupy
         */
        private String groupName;


        public AttrDto(String attrValue, String groupName, int groupOrder) {
            this.attrValue = attrValue;
            this.groupName = groupName;
            this.groupOrder = groupOrder;
        }

        public AttrDto withTheSame() {
            this.theSame = true;
            return this;
        }

        public boolean isCopy() {
            return copy;
        }

        public void setCopy(boolean copy) {
            // Once withTheSame has been called, copy stays false, so getChangedCodes skips the
            // attribute.
            if (!theSame) {
                this.copy = copy;
            }
        }

        public String getAttrValue() {
            return attrValue;
        }

        public boolean isTheSame() {
            return this.theSame;
        }

        public int getGroupOrder() {
            return groupOrder;
        }

        public String getGroupName() {
            return groupName;
        }
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(String elementPath) {
        this.elementPath = elementPath;
    }
}
