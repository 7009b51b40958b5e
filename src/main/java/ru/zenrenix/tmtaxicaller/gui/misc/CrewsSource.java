package ru.zenrenix.tmtaxicaller.gui.misc;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.CrewInfo;

/**
 * Предоставляет список экипажей.
 */
public interface CrewsSource {

    /**
     * Возвращает список экипажей.
     * @return Список экипажей.
     */
    List<CrewInfo> getCrews();
}
